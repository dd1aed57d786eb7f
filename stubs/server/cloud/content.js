// The app's server logic for content the server holds (loaded by main.js), written from the
// Android client's calls: the version check (com.ar.db.TMVersion), the date-idea picks
// (com.ar.db.TMPicks) and the sticker purchase receipts (com.ar.sollelor.Purchase, read back
// by BillHelper's restore). The data itself lives in the classes that ../seed.js fills:
// app_version, galrono_picks, sticker_packages (and stickers), sticker_receipts.

// TMVersion: params {client_version}; the result is read as HashMap<String,String>, and the
// codes go through Integer.parseInt, so every value is a string.
Parse.Cloud.define('check_for_update', async () => {
  const row = await new Parse.Query('app_version').descending('latest_version_code')
    .first({ useMasterKey: true });
  if (!row) throw new Parse.Error(Parse.Error.OBJECT_NOT_FOUND, 'no app_version row');
  return {
    latest_version: String(row.get('latest_version')),
    latest_version_code: String(row.get('latest_version_code')),
    force_upgrade_version: String(row.get('force_upgrade_version')),
    force_upgrade_version_code: String(row.get('force_upgrade_version_code')),
  };
});

// TMPicks.syncAllNewFromServer: params {language, country} (the device locale); the result is
// an ArrayList<ParseObject>. Besides the caller's own language and country it returns what the
// client falls back to when those are empty: the same country in English, then GLOBAL in English.
Parse.Cloud.define('get_galrono_picks', async request => {
  const language = request.params.language || 'en';
  const country = request.params.country || 'GLOBAL';
  return new Parse.Query('galrono_picks')
    .containedIn('language', [language, 'en'])
    .containedIn('country', [country, 'GLOBAL'])
    .ascending('order')
    .limit(1000)
    .find({ useMasterKey: true });
});

// Purchase.uploadPurchase: params {user_id, and_product_id, and_order_id, sticker_package_id,
// and_purchase_token}; the client only checks that no error comes back. The receipt is stored
// once per user and order, readable by that user only, with the fields that BillHelper's
// restore reads (user_id, sticker_package_id, and_product_id, and_order_id, and_purchase_token).
Parse.Cloud.define('upload_sticker_purchase', async request => {
  const user = request.user;
  const p = request.params;
  if (!user) throw new Parse.Error(Parse.Error.INVALID_SESSION_TOKEN, 'a signed-in user is required');
  if (p.user_id && p.user_id !== user.id) {
    throw new Parse.Error(Parse.Error.OPERATION_FORBIDDEN, 'user_id is not the signed-in user');
  }
  if (!p.sticker_package_id || !p.and_product_id) {
    throw new Parse.Error(Parse.Error.VALIDATION_ERROR, 'sticker_package_id and and_product_id are required');
  }
  const pkg = await new Parse.Query('sticker_packages')
    .equalTo('package_id', p.sticker_package_id)
    .equalTo('and_product_id', p.and_product_id)
    .first({ useMasterKey: true });
  if (!pkg) throw new Parse.Error(Parse.Error.OBJECT_NOT_FOUND, 'no sticker package sold as ' + p.and_product_id);

  const orderId = p.and_order_id || '';
  let receipt = await new Parse.Query('sticker_receipts')
    .equalTo('user_id', user.id)
    .equalTo('and_order_id', orderId)
    .first({ useMasterKey: true });
  if (!receipt) {
    receipt = new Parse.Object('sticker_receipts');
    receipt.set({
      user_id: user.id,
      sticker_package_id: p.sticker_package_id,
      and_product_id: p.and_product_id,
      and_order_id: orderId,
      and_purchase_token: p.and_purchase_token || '',
    });
    const acl = new Parse.ACL();
    acl.setReadAccess(user.id, true);
    receipt.setACL(acl);
    await receipt.save(null, { useMasterKey: true });
  }
  return receipt.id;
});
