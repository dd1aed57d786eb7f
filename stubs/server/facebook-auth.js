// Stand-in for parse-server's Facebook auth adapter (used as auth.facebook.module in parse.js).
// The app's Facebook stand-in issues access tokens "stub-token-<fbId>"; only those are accepted.
const Parse = require('parse/node').Parse;

module.exports = {
  validateAppId() {
    return Promise.resolve();
  },
  validateAuthData(authData) {
    if (authData && authData.id && authData.access_token === 'stub-token-' + authData.id) {
      return Promise.resolve();
    }
    return Promise.reject(new Parse.Error(Parse.Error.OBJECT_NOT_FOUND, 'Facebook auth is invalid for this user.'));
  },
};
