// Stand-in Parse backend: parse-server on PostgreSQL at http://127.0.0.1:1337/parse/
// with the app's keys, cloud code from cloud/main.js, the Facebook auth stand-in and
// the recording push adapter. Started by start.sh.
const path = require('path');
process.env.PARSE_SERVER_LOGS_FOLDER = path.join(__dirname, 'run', 'logs'); // read when parse-server loads
const { ParseServer } = require('parse-server');
const RecordingPushAdapter = require('./push-adapter');

ParseServer.startApp({
  appId: 'YOUR_PARSE_APPLICATION_ID',
  clientKey: 'YOUR_PARSE_CLIENT_KEY',
  masterKey: 'galrono-master-key',
  masterKeyIps: ['127.0.0.1', '::1'],
  databaseURI: 'postgres://galrono:galrono@127.0.0.1:5432/galrono',
  serverURL: 'http://127.0.0.1:1337/parse',
  mountPath: '/parse',
  host: '127.0.0.1',
  port: 1337,
  cloud: path.join(__dirname, 'cloud', 'main.js'),
  allowClientClassCreation: true,
  auth: { facebook: { module: require('./facebook-auth') } },
  push: { adapter: new RecordingPushAdapter() },
});
