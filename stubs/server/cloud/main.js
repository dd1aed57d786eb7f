// Cloud code of the stand-in Parse backend (loaded by ../parse.js).
// The app's cloud functions and triggers are added here; `ping` is only a health check.
Parse.Cloud.define('ping', () => 'pong');
