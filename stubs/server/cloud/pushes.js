// The app's push triggers, written from the Android client's push readers (com.ar.db.TMPush,
// PushReceiver, BackgroundSyncService, LoadingActivity): after a change to events, comments or
// pair_invitation, a push goes to the partner's channel c_<userId>. Its data is the client's
// "com.parse.Data": {category, ...exactly the keys TMPush reads for that category}.
const { STATUS, invitationStatus, userByFbId } = require('./pairing');

const master = { useMasterKey: true };
const CATEGORY = {
  EVENT_ADD: 11, EVENT_DELETE: 12, EVENT_MODIFY: 13,
  PAIR_INVITE: 21, PAIR_CANCEL: 22, PAIR_ACCEPT: 23, PAIR_REJECT: 24, PAIR_UNPAIR: 25,
  COMMENT: 31,
};
const MAX_DATE_TIME = 253402300799000; // TMDataSchema.MAX_DATE_TIME, the client's "no date"

function push(userIds, data) {
  const channels = userIds.filter(Boolean).map(id => 'c_' + id);
  if (channels.length === 0) return Promise.resolve();
  return Parse.Push.send({ channels, data }, master);
}

// The couple of an event or comment row (its pair_fbid, an accepted pair), less the user who
// made the change (the signed-in user, else the row's creator).
async function partnersOf(obj, user) {
  if (!obj.get('pair_fbid')) return [];
  const pair = await new Parse.Query('pair')
    .equalTo('pair_fbid', obj.get('pair_fbid')).equalTo('status', STATUS.ACCEPTED)
    .descending('createdAt').first(master);
  if (!pair) return [];
  const actor = user ? user.id : obj.get('createdByUser');
  return [pair.get('user1_id'), pair.get('user2_id')].filter(id => id && id !== actor);
}

function time(date) {
  return date ? date.getTime() : 0;
}

function number(value, otherwise) {
  return typeof value === 'number' ? value : otherwise;
}

// TMPush.getEventPush
function eventData(category, e, deleted) {
  return {
    category,
    objectId: e.id,
    description: e.get('description') || '',
    place: e.get('place') || '',
    date: e.get('date') ? e.get('date').getTime() : MAX_DATE_TIME,
    photo_server_id: e.get('photo_server_id') || '',
    text: e.get('text') || '',
    createdByUser: e.get('createdByUser') || '',
    createdAt: time(e.createdAt),
    updatedAt: time(e.updatedAt),
    type: number(e.get('type'), 0),
    roi_x: number(e.get('roi_x'), -1),
    roi_y: number(e.get('roi_y'), -1),
    roi_w: number(e.get('roi_w'), -1),
    roi_h: number(e.get('roi_h'), -1),
    deleted: deleted,
  };
}

// Events: a new row is an add (11); the client deletes by saving deleted = 1 (12); any other
// change is a modify (13). Changes to a row already marked deleted are not pushed.
Parse.Cloud.afterSave('events', async (request) => {
  const e = request.object;
  const old = request.original;
  if (old && old.get('deleted') > 0) return;
  const deleted = e.get('deleted') > 0 ? 1 : 0;
  const category = !old ? CATEGORY.EVENT_ADD : deleted ? CATEGORY.EVENT_DELETE : CATEGORY.EVENT_MODIFY;
  await push(await partnersOf(e, request.user), eventData(category, e, deleted));
});

// A row removed outright (the client never does this) is pushed as a delete too.
Parse.Cloud.afterDelete('events', async (request) => {
  const e = request.object;
  if (e.get('deleted') > 0) return;
  await push(await partnersOf(e, request.user), eventData(CATEGORY.EVENT_DELETE, e, 1));
});

// Comments: a new row (31), with the keys of TMPush.getCommentPush.
Parse.Cloud.afterSave('comments', async (request) => {
  if (request.original) return;
  const c = request.object;
  const data = {
    category: CATEGORY.COMMENT,
    objectId: c.id,
    text: c.get('text') || '',
    createdByUser: c.get('createdByUser') || '',
    createdAt: time(c.createdAt),
    event: c.get('event') ? c.get('event').id : '',
    type: number(c.get('type'), 1),
  };
  if (c.get('sticker_key')) data.sticker_key = c.get('sticker_key');
  await push(await partnersOf(c, request.user), data);
});

// Invitations: a push when the status that TMInvitation.getInvitationStatus gives changes.
// invite (new row, 0) and cancel (4) go to the invitee; accept (2) and reject (1) to the
// inviter; unpair (3, appended by TMInvitation.UnpairAsyncTask together with the pair row's
// status 3) to the other of the two. The keys are those of TMPush.getInvitationPush.
const PAIR_CATEGORY = {
  [STATUS.WAITING]: CATEGORY.PAIR_INVITE,
  [STATUS.CANCELED]: CATEGORY.PAIR_CANCEL,
  [STATUS.ACCEPTED]: CATEGORY.PAIR_ACCEPT,
  [STATUS.REJECTED]: CATEGORY.PAIR_REJECT,
  [STATUS.BREAKUP]: CATEGORY.PAIR_UNPAIR,
};

Parse.Cloud.afterSave('pair_invitation', async (request) => {
  const inv = request.object;
  const status = invitationStatus(inv.get('status_list'));
  const before = request.original ? invitationStatus(request.original.get('status_list')) : STATUS.UNKNOWN;
  if (status === before || !(status in PAIR_CATEGORY)) return;

  const from = inv.get('from_user_id');
  let to = inv.get('to_user_id');
  if (!to) {
    const invitee = await userByFbId(inv.get('to_Fb_Id'));
    to = invitee && invitee.id;
  }
  let receivers;
  if (status === STATUS.ACCEPTED || status === STATUS.REJECTED) receivers = [from];
  else if (status === STATUS.BREAKUP) receivers = [from, to].filter(id => !request.user || id !== request.user.id);
  else receivers = [to];

  await push(receivers, {
    category: PAIR_CATEGORY[status],
    from_user_id: from,
    from_Fb_Id: inv.get('from_Fb_Id'),
    from_fb_name: inv.get('from_fb_name') || '',
    to_Fb_Id: inv.get('to_Fb_Id'),
    to_fb_name: inv.get('to_fb_name') || '',
    status,
  });
});
