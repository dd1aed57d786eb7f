// The app's server logic for pairing and push registration, written from the Android client's
// calls (com.ar.db.TMInvitation, TMUser, TMPush.GCMPushManager): the cloud functions invite,
// accept, reject, grant_access_for_invite_table, registerGcm and unregisterGcm.
// Tables (TMDataSchema): pair_invitation (status_list: the statuses appended in order, read by
// TMInvitation.getInvitationStatus), pair (user1 = the smaller user id), gcm_registration.
// The pushes that follow these changes are sent by the triggers in pushes.js.

const STATUS = { UNKNOWN: -1, WAITING: 0, REJECTED: 1, ACCEPTED: 2, BREAKUP: 3, CANCELED: 4 };
const master = { useMasterKey: true };

function fail(message) {
  return new Parse.Error(Parse.Error.SCRIPT_FAILED, message);
}

// TMInvitation.getInvitationStatus: the first reject, accept or cancel decides; an accepted
// invitation turns into a breakup when a 3 follows the acceptance.
function invitationStatus(list) {
  if (!list || list.length === 0) return STATUS.UNKNOWN;
  const i = list.findIndex(s => s === STATUS.REJECTED || s === STATUS.ACCEPTED || s === STATUS.CANCELED);
  if (i < 0) return STATUS.WAITING;
  if (list[i] === STATUS.ACCEPTED && list.slice(i).includes(STATUS.BREAKUP)) return STATUS.BREAKUP;
  return list[i];
}

// The signed-in caller, read again with the master key (fb_id, fb_name, gender, pairedUser...).
async function caller(request) {
  if (!request.user) throw new Parse.Error(Parse.Error.INVALID_SESSION_TOKEN, 'Sign in first.');
  return request.user.fetch(master);
}

// The Facebook id of a user: the id it signed in with, else the fb_id the client stores.
function fbIdOf(user) {
  const auth = user.get('authData');
  return (auth && auth.facebook && auth.facebook.id) || user.get('fb_id') || '';
}

// The user who signed in with this Facebook id (or stores it as fb_id, as TMUser's login does).
async function userByFbId(fbId) {
  if (!fbId) return undefined;
  const user = await new Parse.Query(Parse.User).equalTo('authData.facebook.id', fbId).first(master);
  if (user) return user;
  try {
    return await new Parse.Query(Parse.User).equalTo('fb_id', fbId).first(master);
  } catch (e) {
    return undefined; // no user has stored an fb_id yet (the column does not exist)
  }
}

function allow(obj, ...userIds) {
  const acl = obj.getACL() || new Parse.ACL();
  userIds.forEach(id => {
    acl.setReadAccess(id, true);
    acl.setWriteAccess(id, true);
  });
  obj.setACL(acl);
}

// A user counts as paired while pairedUser is set and the pair row it points to is accepted.
async function isPaired(user) {
  const pair = user.get('pair_obj');
  if (!user.get('pairedUser') || !pair) return false;
  const row = await new Parse.Query('pair').get(pair.id, master).catch(() => undefined);
  return !!row && row.get('status') === STATUS.ACCEPTED;
}

// The invitation named by params.invitation_id, still waiting and sent to the caller.
async function invitationForCaller(request, me) {
  const inv = await new Parse.Query('pair_invitation').get(request.params.invitation_id, master);
  if (inv.get('to_Fb_Id') !== fbIdOf(me) || inv.get('from_user_id') === me.id) {
    throw fail('This invitation was not sent to you.');
  }
  if (invitationStatus(inv.get('status_list')) !== STATUS.WAITING) {
    throw fail('This invitation already has a response.');
  }
  return inv;
}

// One side of the pair row: user1_* or user2_*, from the user's record, else from the caller's
// params of the same side (TMInvitation.AcceptAsyncTask sends id, fbid, name, nickname, gender).
function side(prefix, user, params) {
  const p = params[prefix + '_id'] === user.id ? params : {};
  const name = user.get('fb_name') || p[prefix + '_name'] || '';
  const fields = {
    [prefix + '_id']: user.id,
    [prefix + '_fbid']: fbIdOf(user) || p[prefix + '_fbid'] || '',
    [prefix + '_name']: name,
    [prefix + '_nickname']: p[prefix + '_nickname'] || name,
    [prefix + '_gender']: user.get('gender') || p[prefix + '_gender'] || 0,
  };
  if (user.get('email')) fields[prefix + '_email'] = user.get('email');
  return fields;
}

// The order of status_list decides the status, but parse-server's PostgreSQL "Add" (array_add)
// takes DISTINCT of the stored elements and so may reorder them ([0] + 1 gave [1, 0]). The
// appends (TMInvitation's cancel and unpair, and accept and reject here) are therefore stored as
// the whole list: the stored one with the new entries after it.
Parse.Cloud.beforeSave('pair_invitation', (request) => {
  if (request.object.dirty('status_list')) {
    request.object.set('status_list', request.object.get('status_list'));
  }
});

// TMInvitation.InviteAsyncTask: params from_user_id, from_Fb_Id, from_fb_name, from_user_gender,
// to_Fb_Id, to_fb_name, status (0). Returns the new pair_invitation row (convert2Invitation).
Parse.Cloud.define('invite', async (request) => {
  const me = await caller(request);
  const p = request.params;
  const fromFbId = fbIdOf(me) || p.from_Fb_Id;
  if (!p.to_Fb_Id || p.to_Fb_Id === fromFbId) throw fail('Pick one friend other than yourself.');

  const inv = new Parse.Object('pair_invitation');
  inv.set({
    from_user_id: me.id,
    from_Fb_Id: fromFbId,
    from_fb_name: p.from_fb_name || me.get('fb_name') || '',
    from_user_gender: p.from_user_gender || me.get('gender') || 0,
    to_Fb_Id: p.to_Fb_Id,
    to_fb_name: p.to_fb_name || '',
    status_list: [STATUS.WAITING],
  });
  allow(inv, me.id);
  const invitee = await userByFbId(p.to_Fb_Id);
  if (invitee) {
    inv.set('to_user_id', invitee.id);
    inv.set('to_user_gender', invitee.get('gender') || 0);
    allow(inv, invitee.id);
  }
  return inv.save(null, master);
});

// TMInvitation.AcceptAsyncTask: params invitation_id, user1_*/user2_* (smaller id first),
// from_* and to_*. Creates the accepted pair row, marks the invitation accepted, links the
// accepter to it (pairedUser, pair_obj, inv_obj) and returns the pair row (getFromServerData).
// The inviter links themself in TMInvitation.ConfirmAsyncTask.
Parse.Cloud.define('accept', async (request) => {
  const me = await caller(request);
  const inv = await invitationForCaller(request, me);
  const inviter = await new Parse.Query(Parse.User).get(inv.get('from_user_id'), master);
  if (await isPaired(me)) throw fail('You are already paired.');
  if (await isPaired(inviter)) throw fail('The inviter is already paired.');

  const [user1, user2] = inviter.id < me.id ? [inviter, me] : [me, inviter];
  const pair = new Parse.Object('pair');
  pair.set(side('user1', user1, request.params));
  pair.set(side('user2', user2, request.params));
  pair.set('status', STATUS.ACCEPTED);
  // TMDataSchema.genPair_FbID: both Facebook ids, smaller first, joined by "_".
  pair.set('pair_fbid', [pair.get('user1_fbid'), pair.get('user2_fbid')].sort().join('_'));
  allow(pair, user1.id, user2.id);
  await pair.save(null, master);

  inv.set('to_user_id', me.id);
  inv.set('to_user_gender', me.get('gender') || 0);
  inv.add('status_list', STATUS.ACCEPTED);
  allow(inv, inviter.id, me.id);
  await inv.save(null, master);

  me.set({ pairedUser: inviter.id, pair_obj: pair, inv_obj: inv });
  await me.save(null, master);
  return pair;
});

// TMInvitation.RejectAsyncTask: params invitation_id, from_* and to_*; the client reads only
// success (a String result).
Parse.Cloud.define('reject', async (request) => {
  const me = await caller(request);
  const inv = await invitationForCaller(request, me);
  inv.set('to_user_id', me.id);
  inv.add('status_list', STATUS.REJECTED);
  allow(inv, me.id);
  await inv.save(null, master);
  return 'rejected';
});

// TMInvitation.GetInvitations, before it queries pair_invitation by from_Fb_Id / to_Fb_Id:
// params to_Fb_Id, to_user_id. Gives the caller read and write access to the invitations sent
// to their Facebook id (sent before they had an account) and fills to_user_id. Returns a String.
Parse.Cloud.define('grant_access_for_invite_table', async (request) => {
  const me = await caller(request);
  const fbId = fbIdOf(me);
  if (!fbId || (request.params.to_Fb_Id && request.params.to_Fb_Id !== fbId)) {
    throw fail('These invitations are not yours.');
  }
  const invs = await new Parse.Query('pair_invitation').equalTo('to_Fb_Id', fbId).limit(1000).find(master);
  const changed = invs.filter(inv => !inv.getACL() || !inv.getACL().getWriteAccess(me.id) || inv.get('to_user_id') !== me.id);
  changed.forEach(inv => {
    inv.set('to_user_id', me.id);
    allow(inv, me.id);
  });
  await Parse.Object.saveAll(changed, master);
  return 'granted ' + changed.length;
});

// TMPush.GCMPushManager.sendRegistrationIdToBackend: params installationId, channel (c_<userId>),
// regId, appVersion. Keeps one gcm_registration row per installation and returns it (the client
// stores its objectId).
Parse.Cloud.define('registerGcm', async (request) => {
  const me = await caller(request);
  const p = request.params;
  if (!p.installationId || !p.regId) throw fail('installationId and regId are needed.');
  if (p.channel !== 'c_' + me.id) throw fail('The channel must be c_<your user id>.');
  const row = (await new Parse.Query('gcm_registration').equalTo('installationId', p.installationId).first(master))
    || new Parse.Object('gcm_registration');
  row.set({ installationId: p.installationId, channel: p.channel, regId: p.regId, appVersion: String(p.appVersion || '') });
  row.setACL(new Parse.ACL(me));
  return row.save(null, master);
});

// TMPush.GCMPushManager.deleteRegistrationIdInBackend: params installationId; the result is not
// read. Removes the installation's gcm_registration rows.
Parse.Cloud.define('unregisterGcm', async (request) => {
  const installationId = request.params.installationId;
  if (!installationId) throw fail('installationId is needed.');
  const rows = await new Parse.Query('gcm_registration').equalTo('installationId', installationId).find(master);
  await Parse.Object.destroyAll(rows, master);
  return 'removed ' + rows.length;
});

module.exports = { STATUS, invitationStatus, userByFbId };
