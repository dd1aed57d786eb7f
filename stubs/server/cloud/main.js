// Cloud code of the stand-in Parse backend (loaded by ../parse.js).
// The app's cloud functions and triggers are added here; `ping` is only a health check.
Parse.Cloud.define('ping', () => 'pong');

require('./pairing'); // invite, accept, reject, grant_access_for_invite_table, registerGcm, unregisterGcm
require('./pushes'); // pushes after events, comments and invitations change
require('./content'); // check_for_update, get_galrono_picks, upload_sticker_purchase
