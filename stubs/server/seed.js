// Seed data of the stand-in servers (run by start.sh once parse-server and s3rver answer):
// the data that only the server fills, in its plainest form, as the Android client reads it:
//   app_version       the latest and force-upgrade versions (TMVersion via check_for_update)
//   galrono_picks     date ideas, two categories with their ideas, en/US (TMPicks via get_galrono_picks)
//   sticker_packages  the free bundled package 00000, one paid package 00001 and one free package
//                     00002 to download (TMStickerDbHelper)
//   stickers          their stickers, whose images go to s3rver bucket tm-stickers under
//                     "<package_server_id>_<package_id>/<sticker_id>" (TMSticker.downloadStickerIfNeeded)
// Idempotent: a row is created only when no row with its key exists, an image only when missing.
const crypto = require('crypto');
const fs = require('fs');
const path = require('path');
const zlib = require('zlib');

const PARSE = 'http://127.0.0.1:1337/parse';
const S3 = 'http://127.0.0.1:4568';
const BUCKET = 'tm-stickers';
const ASSET_PACKAGE = path.join(__dirname, '..', '..', 'src', 'main', 'assets', 'stickers', '00000');
const PUBLIC_READ = { '*': { read: true } };

async function api(method, urlPath, body) {
  const res = await fetch(PARSE + urlPath, {
    method,
    headers: {
      'X-Parse-Application-Id': 'YOUR_PARSE_APPLICATION_ID',
      'X-Parse-Master-Key': 'galrono-master-key',
      'Content-Type': 'application/json',
    },
    body: body && JSON.stringify(body),
  });
  const json = await res.json();
  if (!res.ok) throw new Error(`${method} ${urlPath}: ${res.status} ${JSON.stringify(json)}`);
  return json;
}

// Creates the row unless one matching `key` exists.
async function ensure(className, key, fields) {
  const where = encodeURIComponent(JSON.stringify(key));
  const found = await api('GET', `/classes/${className}?where=${where}&limit=1`);
  if (found.results.length) return false;
  await api('POST', `/classes/${className}`, { ...key, ...fields, ACL: PUBLIC_READ });
  return true;
}

// An S3 request signed with AWS signature V2 (what s3rver checks). The time goes in x-amz-date,
// since fetch does not send a Date header; the Date line of the signed string is then empty.
function s3(method, key, body, contentType = '') {
  const resource = `/${BUCKET}/${key}`;
  const date = new Date().toUTCString();
  const signature = crypto.createHmac('sha1', 'YOUR_AWS_SECRET_KEY')
    .update(`${method}\n\n${contentType}\n\nx-amz-date:${date}\n${resource}`).digest('base64');
  const headers = { 'x-amz-date': date, Authorization: `AWS YOUR_AWS_ACCESS_KEY:${signature}` };
  if (contentType) headers['Content-Type'] = contentType;
  return fetch(S3 + resource, { method, headers, body });
}

async function ensureS3(key, data) {
  if ((await s3('HEAD', key)).ok) return false;
  const res = await s3('PUT', key, data, 'image/png');
  if (!res.ok) throw new Error(`PUT ${key}: ${res.status} ${await res.text()}`);
  return true;
}

// A solid-colour RGBA PNG.
function png(width, height, [r, g, b]) {
  const row = Buffer.alloc(1 + width * 4);
  for (let x = 0; x < width; x++) row.set([r, g, b, 255], 1 + x * 4);
  const chunk = (type, data) => {
    const len = Buffer.alloc(4);
    len.writeUInt32BE(data.length);
    const typed = Buffer.concat([Buffer.from(type), data]);
    const crc = Buffer.alloc(4);
    crc.writeUInt32BE(zlib.crc32(typed));
    return Buffer.concat([len, typed, crc]);
  };
  const ihdr = Buffer.alloc(13);
  ihdr.writeUInt32BE(width, 0);
  ihdr.writeUInt32BE(height, 4);
  ihdr[8] = 8; // bit depth
  ihdr[9] = 6; // RGBA
  return Buffer.concat([
    Buffer.from([137, 80, 78, 71, 13, 10, 26, 10]),
    chunk('IHDR', ihdr),
    chunk('IDAT', zlib.deflateSync(Buffer.concat(Array(height).fill(row)))),
    chunk('IEND', Buffer.alloc(0)),
  ]);
}

const date = iso => ({ __type: 'Date', iso });
const bytes = buf => ({ __type: 'Bytes', base64: buf.toString('base64') });
const text = (en, zh) => JSON.stringify({ en, 'zh-hant': zh });

async function seedVersion() {
  // The app is versionName 1.0 / versionCode 1; TMVersion compares only the codes.
  await ensure('app_version', {}, {
    latest_version: '1.1', latest_version_code: 2,
    force_upgrade_version: '0.9', force_upgrade_version_code: 0,
  });
}

async function seedPicks() {
  // A category row has is_category 1 and no categories; an idea names its category's picks_id.
  const created = '2015-01-01T00:00:00Z';
  const pick = (picks_id, name, categories, order, place, time, link) => ({
    picks_id, name, categories, order, place, time,
    is_category: categories ? 0 : 1,
    href_source: link ? `https://example.com/picks/${link}` : '',
    href_image: '', create_date: created,
  });
  const picks = [
    pick('c1', 'Outdoor dates', '', 1, '', ''),
    pick('c1-1', 'Picnic in the park', 'c1', 1, 'City park', 'Afternoon', 'picnic'),
    pick('c1-2', 'Sunset hike', 'c1', 2, 'Hill trail', 'Evening', 'sunset-hike'),
    pick('c1-3', 'Stargazing', 'c1', 3, 'Open field', 'Night', 'stargazing'),
    pick('c2', 'Indoor dates', '', 2, '', ''),
    pick('c2-1', 'Cook dinner together', 'c2', 1, 'Home', 'Evening', 'cook-together'),
    pick('c2-2', 'Movie night', 'c2', 2, 'Home', 'Night', 'movie-night'),
  ];
  for (const p of picks) {
    const { picks_id, ...fields } = p;
    await ensure('galrono_picks', { picks_id, language: 'en', country: 'US' }, fields);
  }
}

// A package row with the fields TMStickerDbHelper.insertOrUpdate reads, its sticker rows
// (TMStickerDbHelper.insertSticker) and its images on S3.
async function seedPackage(pkg, images) {
  const { package_id, package_server_id } = pkg;
  await ensure('sticker_packages', { package_id }, {
    package_server_id,
    name: pkg.name, authors: pkg.authors, description: pkg.description, author_desc: pkg.author_desc,
    detail_url: `https://example.com/stickers/${package_id}`,
    is_expired: 0, download_status: 0, is_sendable: pkg.is_sendable, is_free: pkg.is_free,
    is_default_package: pkg.is_default_package, order_num: pkg.order_num, version_seq: 1,
    expiration_time: date('2099-12-31T00:00:00.000Z'), valid_days: 0,
    starting_time_of_download: date('2015-01-01T00:00:00.000Z'),
    created_time: date('2015-01-01T00:00:00.000Z'),
    thumbnail_normal: bytes(images.main),
    thumbnail_disabled: bytes(png(96, 96, [160, 160, 160])),
    and_product_id: pkg.and_product_id,
  });
  let order = 1;
  for (const [sticker_id, data] of Object.entries(images)) {
    const key = `${package_server_id}_${package_id}/${sticker_id}`;
    await ensure('stickers', { package_id, sticker_id }, {
      order_num: order++,
      width: data.readUInt32BE(16), height: data.readUInt32BE(20), // from the PNG header
      text_description: text(`Sticker ${sticker_id}`, `貼圖 ${sticker_id}`),
      sticker_server_id: key,
    });
    await ensureS3(key, data);
  }
}

async function seedStickers() {
  // Free, default and sendable: the package bundled in the app's assets (01..08, main, preview).
  const bundled = {};
  for (const f of fs.readdirSync(ASSET_PACKAGE).sort()) bundled[f] = fs.readFileSync(path.join(ASSET_PACKAGE, f));
  await seedPackage({
    package_id: '00000', package_server_id: '1',
    name: text('Basic', '基本'), authors: text('Galrono', 'Galrono'),
    description: text('The stickers that come with the app.', '隨附的貼圖。'),
    author_desc: text('Made for the app.', '為此應用程式製作。'),
    is_sendable: 11, is_free: 1, is_default_package: 1, order_num: 0, and_product_id: '',
  }, bundled);

  // Paid: sold as the SKU below, whose last five characters are the package id (Purchase reads
  // them so). Not sendable: isSendable() holds only for 11 (TMDataSchema's sendable value).
  const colours = { '01': [230, 80, 80], '02': [80, 170, 80], '03': [80, 120, 230], '04': [230, 190, 60] };
  const paid = {};
  for (const [id, rgb] of Object.entries(colours)) paid[id] = png(96, 96, rgb);
  paid.main = png(96, 96, [200, 90, 200]);
  paid.preview = png(240, 160, [90, 200, 200]);
  await seedPackage({
    package_id: '00001', package_server_id: '2',
    name: text('Colours', '顏色'), authors: text('Galrono', 'Galrono'),
    description: text('Four solid colours.', '四種純色。'),
    author_desc: text('Made for the app.', '為此應用程式製作。'),
    is_sendable: 0, is_free: 0, is_default_package: 0, order_num: 1,
    and_product_id: 'com.galrono.sticker.00001',
  }, paid);

  // Free and sendable but not bundled: the shop downloads it (StickerDetailActivity).
  const shapes = { '01': png(96, 96, [240, 140, 40]), '02': png(96, 96, [40, 160, 160]) };
  shapes.main = png(96, 96, [120, 120, 220]);
  shapes.preview = png(240, 160, [220, 220, 120]);
  await seedPackage({
    package_id: '00002', package_server_id: '3',
    name: text('Shapes', '形狀'), authors: text('Galrono', 'Galrono'),
    description: text('Two plain shapes.', '兩個簡單形狀。'),
    author_desc: text('Made for the app.', '為此應用程式製作。'),
    is_sendable: 11, is_free: 1, is_default_package: 0, order_num: 2, and_product_id: '',
  }, shapes);
}

(async () => {
  await seedVersion();
  await seedPicks();
  await seedStickers();
  console.log('seed data in place');
})().catch(e => { console.error('seed failed:', e.message); process.exit(1); });
