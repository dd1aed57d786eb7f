// Stand-in push adapter for parse-server (push.adapter in parse.js): nothing is delivered.
// Every push request appends one JSON line to run/pushes.jsonl (env PUSH_LOG overrides):
//   {"time", "channels", "where", "data"}
// parse-server only calls an adapter's send() for installations that match and have a
// deviceToken, so the line is written when the push is requested (PushController.sendPush),
// whether or not any installation matches; send() itself just reports success.
const fs = require('fs');
const path = require('path');
const { PushController } = require('parse-server/lib/Controllers/PushController');

const LOG = process.env.PUSH_LOG || path.join(__dirname, 'run', 'pushes.jsonl');

function channelsOf(where) {
  const c = where && where.channels;
  if (typeof c === 'string') return [c];
  if (Array.isArray(c)) return c;
  if (c && Array.isArray(c.$in)) return c.$in;
  if (c && Array.isArray(c.$all)) return c.$all;
  return [];
}

function record(body, where) {
  const line = { time: new Date().toISOString(), channels: channelsOf(where), where: where || {}, data: (body && body.data) || {} };
  fs.mkdirSync(path.dirname(LOG), { recursive: true });
  fs.appendFileSync(LOG, JSON.stringify(line) + '\n');
}

const sendPush = PushController.prototype.sendPush;
PushController.prototype.sendPush = function (body, where, ...rest) {
  record(body, where);
  return sendPush.call(this, body, where, ...rest);
};

class RecordingPushAdapter {
  getValidPushTypes() {
    return ['android', 'ios'];
  }
  send(body, installations) {
    return Promise.resolve(installations.map(device => ({ device, transmitted: true })));
  }
}

module.exports = RecordingPushAdapter;
module.exports.record = record;
