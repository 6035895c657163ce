'use strict';
// The web remote's page: sign-in with the main PIN, the remote pad, and a view for each group of
// the TV's routes. The page's security header allows no inline script or style, so everything is
// built here and every handler is set from this file.

const $ = (id) => document.getElementById(id);

/** An element with its properties and children; text children become text. */
function el(tag, props, ...kids) {
  const e = Object.assign(document.createElement(tag), props || {});
  for (const k of kids.flat(9)) if (k !== null && k !== undefined) e.append(k instanceof Node ? k : String(k));
  return e;
}

/** One call to the TV. Changes carry the header the server asks of its own page. */
async function call(path, body, headers) {
  const options = body === undefined ? {} : {
    method: 'POST',
    headers: Object.assign({ 'X-Controly': '1', 'Content-Type': 'application/json' }, headers || {}),
    body: JSON.stringify(body),
  };
  const reply = await fetch(path, options);
  const data = await reply.json().catch(() => ({}));
  if (reply.status === 401 && path !== '/api/login') signIn();
  if (!reply.ok) throw new Error(data.error || "That didn't work.");
  return data;
}
const get = (path) => call(path);
const post = (path, body, headers) => call(path, body || {}, headers);

function say(text, bad) {
  $('said').textContent = text || '';
  $('said').className = bad ? 'bad' : '';
}

/** Runs a button's job, says its message or its error, then draws the view again. */
async function run(job, again = true) {
  try {
    const reply = await job();
    if (reply && reply.message) say(reply.message);
    else if (reply) say('Done.');
    if (again) await draw();
  } catch (e) {
    say(e.message, true);
  }
}

/** Adds children to a box; lists among them are spread out. */
const put = (box, ...kids) => box.append(el('div', {}, kids));

const button = (label, job, again) => el('button', { type: 'button', textContent: label, onclick: () => run(job, again) });

/**
 * Any JSON as the page shows it: a list of objects as a table, an object as name and value
 * pairs. [rows] gives buttons for the rows of the list under that name.
 */
function show(value, rows, name) {
  rows = rows || {};
  if (Array.isArray(value)) {
    if (!value.length) return el('p', { className: 'none', textContent: 'Nothing here yet.' });
    if (typeof value[0] !== 'object' || value[0] === null) return el('ul', {}, value.map((v) => el('li', {}, show(v))));
    const columns = [...new Set(value.flatMap((v) => Object.keys(v)))];
    const act = rows[name];
    return el('table', {},
      el('tr', {}, columns.map((c) => el('th', { textContent: c })), act ? el('th') : null),
      value.map((row) => el('tr', {}, columns.map((c) => el('td', {}, show(row[c], rows, c))), act ? el('td', {}, act(row)) : null)));
  }
  if (value && typeof value === 'object') {
    return el('dl', {}, Object.entries(value).map(([k, v]) => [el('dt', { textContent: k }), el('dd', {}, show(v, rows, k))]));
  }
  if (typeof value === 'string' && value.startsWith('data:image/')) return el('img', { src: value, alt: '' });
  // Programme times come in seconds since 1970.
  if (typeof value === 'number' && (name === 'start' || name === 'end')) return document.createTextNode(new Date(value * 1000).toLocaleString());
  return document.createTextNode(value === null || value === undefined ? '—' : String(value));
}

/**
 * A form of named fields: text, password, number, checkbox, or a list of [value, label]
 * choices, each with what the TV has now where it is known. Sends only the fields that are
 * filled in, so a blank one keeps what the TV has.
 */
function form(title, fields, send) {
  const inputs = {};
  const rows = fields.map(([name, label, type, now]) => {
    let input;
    if (Array.isArray(type)) {
      input = el('select', {}, type.map(([v, l]) => el('option', { value: v, textContent: l })));
    } else {
      input = el('input', { type: type || 'text' });
    }
    if (now !== undefined && now !== null) {
      if (type === 'checkbox') input.checked = now;
      else input.value = now;
    }
    inputs[name] = input;
    return el('label', {}, label + ' ', input);
  });
  return el('form', {
    onsubmit: (event) => {
      event.preventDefault();
      const values = {};
      for (const [name, input] of Object.entries(inputs)) {
        if (input.type === 'checkbox') values[name] = input.checked;
        else if (input.value !== '') values[name] = input.type === 'number' ? Number(input.value) : input.value;
      }
      run(() => send(values));
    },
  }, el('h3', { textContent: title }), rows, el('button', { type: 'submit', textContent: title }));
}

/** A box for any change a page takes, written as JSON, for the pages with many settings. */
function change(path) {
  const text = el('textarea', { value: '{}' });
  return el('form', {
    onsubmit: (event) => {
      event.preventDefault();
      run(() => post(path, JSON.parse(text.value)));
    },
  }, el('h3', { textContent: 'Change ' + path }), text, el('button', { type: 'submit', textContent: 'Send' }));
}

const kinds = [['Live', 'Live TV'], ['Movies', 'Films'], ['Series', 'Series']];
const playButton = (row) => button('Play', () => post('/api/play', { kind: row.kind, id: row.id, name: row.name, extension: row.extension || '' }), false);

// What the TV's guide last showed for a channel, kept while the Live TV view is drawn again.
let guideFor = null;
let searchFor = '';
let categoryKind = 'Live';
let freeSource = '';
let pcPage = 'approvals';

/** Each view: its name on the bar, and what it draws in the box. */
const views = {
  Remote: async (box) => {
    const s = await get('/api/state');
    const names = { up: '▲', down: '▼', left: '◀', right: '▶', ok: 'OK', back: 'Back' };
    put(box, 
      el('h2', { textContent: 'Remote' }),
      show({ watching: s.who, section: s.section, playing: s.watching, volume: s.volume, radio: s.station, recording: s.recording, sleep: s.sleep || 'off' }),
      el('div', { className: 'pad' }, Object.entries(names).map(([key, label]) =>
        el('button', { type: 'button', className: key, textContent: label, onclick: () => run(() => post('/api/key', { key }), false) }))),
      el('h3', { textContent: 'Open' }),
      s.tabs.map((tab) => { const b = button(tab, () => post('/api/open', { tab })); if (tab === s.section) b.className = 'chosen'; return b; }),
      el('h3', { textContent: "Who's watching" }),
      s.profiles.map((p) => button(p.name + (p.needsPin ? ' 🔒' : ''), () => post('/api/signin', { id: p.id }))),
      el('h3', { textContent: 'Player' }),
      [['pause', '⏯ Pause'], ['back10', '⏪ Back'], ['on30', '⏩ On'], ['quieter', '🔉 Quieter'], ['louder', '🔊 Louder'],
        ['channelDown', 'Channel −'], ['channelUp', 'Channel +'], ['fullscreen', 'Full screen'], ['stop', '⏹ Stop']]
        .map(([act, label]) => button(label, () => post('/api/player', { do: act }))),
      form('Sleep timer', [['minutes', 'Stop everything in', [['0', 'Off'], ['15', '15 minutes'], ['30', '30 minutes'], ['45', '45 minutes'], ['60', 'An hour'], ['90', '90 minutes'], ['120', 'Two hours']]]],
        (v) => post('/api/sleep', { minutes: Number(v.minutes) })),
      el('h3', { textContent: 'Pointer for the web page on the PC' }),
      [['◀', -40, 0], ['▲', 0, -40], ['▼', 0, 40], ['▶', 40, 0]].map(([label, dx, dy]) => button(label, () => post('/api/pointer', { do: 'move', dx, dy }), false)),
      ['click', 'right', 'back', 'close'].map((act) => button(act, () => post('/api/pointer', { do: act }), false)),
      form('Type on the PC', [['text', 'Text']], (v) => post('/api/pointer', { do: 'type', text: v.text || '' })),
    );
  },

  'Live TV': async (box) => {
    put(box, el('h2', { textContent: 'Live TV' }));
    const lists = await get('/api/lists');
    const rows = {
      favourites: (row) => [playButton(row), row.kind === 'Live' ? button('Guide', () => { guideFor = row; }) : null],
      watchlist: playButton,
      results: playButton,
    };
    put(box, el('h3', { textContent: 'Favourites' }), show(lists.favourites, rows, 'favourites'),
      el('h3', { textContent: 'Watch later' }), show(lists.watchlist, rows, 'watchlist'));
    put(box, form('Search', [['q', 'Name']], (v) => { searchFor = v.q || ''; return null; }));
    if (searchFor) put(box, show((await get('/api/search?q=' + encodeURIComponent(searchFor))).results, rows, 'results'));
    if (guideFor) {
      const channel = guideFor;
      const guide = await get('/api/guide?channel=' + encodeURIComponent(channel.id));
      const programme = (p, extra) => Object.assign({ channel: channel.id, channelName: channel.name, title: p.title, start: p.start, end: p.end }, extra);
      put(box, el('h3', { textContent: 'Guide: ' + channel.name }), show(guide.programmes, {
        programmes: (p) => [
          button('Remind me', () => post('/api/remind', programme(p))),
          button(p.scheduled ? 'Don’t record' : 'Record', () => post('/api/record', programme(p))),
          button('Record series', () => post('/api/record', programme(p, { series: true }))),
        ],
      }, 'programmes'));
    }
    put(box, el('h3', { textContent: 'Categories' }), kinds.map(([kind, label]) => {
      const b = button(label, () => { categoryKind = kind; });
      if (kind === categoryKind) b.className = 'chosen';
      return b;
    }));
    const categories = await get('/api/categories?kind=' + categoryKind);
    put(box, show(categories.categories, {
      categories: (c) => button(c.shown ? 'Hide' : 'Show', () => post('/api/categories', { kind: categoryKind, ids: [c.id], show: !c.shown })),
    }, 'categories'));
  },

  Recordings: async (box) => {
    const r = await get('/api/recordings');
    const pinned = (job) => {
      const pin = window.prompt('The main PIN, to take it away');
      return pin ? job({ 'X-Controly-Pin': pin }) : null;
    };
    put(box, el('h2', { textContent: 'Recordings' }), show(r, {
      coming: (row) => button('Cancel', () => pinned((h) => post('/api/recordings/cancel', { id: row.id.replace(/^s:/, '') }, h))),
      running: (row) => button('Stop', () => pinned((h) => post('/api/recordings/stop', { id: row.id }, h))),
      saved: (row) => button('Delete', () => pinned((h) => post('/api/recordings/delete', { name: row.title }, h))),
    }));
    const all = await get('/api/recordings/all');
    put(box, el('h3', { textContent: 'Everything, with series links' }), show(all.rows, {
      rows: (row) => [button('Remove', () => pinned((h) => post('/api/recordings/remove', { id: row.id }, h))),
        row.id.startsWith('r:') ? null : button('Remove the series', () => pinned((h) => post('/api/recordings/remove', { id: row.id, whole: true }, h)))],
    }, 'rows'));
  },

  Radio: async (box) => {
    const r = await get('/api/radio');
    put(box, el('h2', { textContent: 'Radio' }), show(r.stations, {
      stations: (s) => button('Play', () => post('/api/radio/play', { url: s.url })),
    }, 'stations'));
  },

  Lights: async (box) => {
    const lights = await get('/api/lights');
    put(box, el('h2', { textContent: 'Lights' }), show(lights.lights, {
      lights: (l) => [button('On', () => post('/api/lights/set', { id: l.id, on: true })), button('Off', () => post('/api/lights/set', { id: l.id, on: false }))],
    }, 'lights'));
    const light = await get('/api/playerlight');
    put(box, el('h3', { textContent: 'Light while playing: ' + (light.choice || 'none') }), show(light.options, {
      options: (o) => button('Use', () => post('/api/playerlight', { choice: o.id })),
    }, 'options'));
    const cinema = await get('/api/cinema');
    put(box, el('h3', { textContent: 'Cinema mode' }), show(cinema),
      form('Save cinema mode', [['lights', 'Lights (ids, with commas)'], ['level', 'Dim to (%)', 'number'], ['minutes', 'Over (minutes)', 'number']],
        (v) => post('/api/cinema', Object.assign(v, { lights: (v.lights || '').split(',').map((s) => s.trim()).filter(Boolean) }))),
      button('Try cinema mode', () => post('/api/cinema/test')));
  },

  'Movie night': async (box) => {
    const night = await get('/api/movienight');
    put(box, el('h2', { textContent: 'Movie night' }),
      button('New round', () => post('/api/movienight', { do: 'new' })),
      button('Play the winner', () => post('/api/movienight', { do: 'winner' })),
      show(night.candidates, { candidates: (f) => button('Vote', () => post('/api/movienight', { do: 'vote', key: f.key })) }, 'candidates'));
  },

  Family: async (box) => {
    const f = await get('/api/family');
    put(box, el('h2', { textContent: 'Family' }), show(f.people),
      form('Change a person', [['id', 'Who', f.people.map((p) => [p.id, p.name])], ['birthday', 'Birthday (25/12/2015)'],
        ['chores', 'Chores (with commas)'], ['words', 'Spelling words (with commas)'], ['stars', 'Stars', 'number']],
      (v) => post('/api/family/person', v)),
      el('h3', { textContent: 'Days to look forward to' }),
      show(f.events, { events: (e) => button('Remove', () => post('/api/events', { remove: e.id })) }, 'events'),
      form('Add a day', [['name', 'Name'], ['date', 'Date (25/12/2026)'], ['yearly', 'Every year', 'checkbox']], (v) => post('/api/events', v)),
      el('h3', { textContent: 'Rewards' }), show(f.rewards),
      form('Save rewards', [['rewards', 'Rewards']], (v) => post('/api/family/rewards', { rewards: v.rewards || '' })));
  },

  Settings: async (box) => {
    const s = await get('/api/settings');
    put(box, el('h2', { textContent: 'Quick settings' }), show(s),
      form('Save IPTV login', [['server', 'Server', 'text', s.iptv.server], ['username', 'User name', 'text', s.iptv.username], ['password', 'Password', 'password']],
        (v) => post('/api/settings/iptv', v)),
      form('Save Ask AI', [['provider', 'Provider', s.ai.providers.map((p) => [p.id, p.name]), s.ai.provider], ['key', 'Key', 'password'],
        ['speak', 'Speak answers', 'checkbox', s.ai.speak], ['pin', 'Ask for the PIN', 'checkbox', s.ai.pin]], (v) => post('/api/settings/ai', v)),
      form('Save the look', [['theme', 'Theme', s.themes.map((t) => [t.id, t.name]), s.theme], ['bedtimeOn', 'Bedtime', 'checkbox', s.bedtime.on],
        ['from', 'Bedtime from (minutes after midnight)', 'number', s.bedtime.from], ['to', 'Bedtime to (minutes after midnight)', 'number', s.bedtime.to],
        ['recordMinutes', 'Record minutes', 'number', s.recordMinutes], ['saverMinutes', 'Screen saver after (minutes)', 'number', s.saverMinutes]],
      (v) => post('/api/settings/look', v)),
      form('Save games', [['fullScreen', 'Full screen', 'checkbox', s.games.fullScreen]], (v) => post('/api/settings/games', v)),
      form('Save Tapo', [['email', 'Email', 'text', s.tapo.email], ['password', 'Password', 'password'], ['name', 'New light name'], ['host', 'New light address']],
        (v) => post('/api/settings/tapo', v)));
  },

  Cameras: async (box) => {
    const c = await get('/api/cameras');
    put(box, el('h2', { textContent: 'Cameras' }),
      button('New doorbell secret', () => post('/api/cameras', { do: 'doorbellToken' })),
      button('Ring the doorbell as a test', () => post('/api/cameras', { do: 'doorbellTest' })),
      show(c, { cameras: (cam) => [button('Corner', () => post('/api/cameras', { do: 'corner', id: cam.id })), button('Remove', () => post('/api/cameras', { do: 'remove', id: cam.id }))] }),
      form('Add a camera', [['name', 'Name'], ['host', 'Address'], ['user', 'User name'], ['password', 'Password', 'password'], ['port', 'Port', 'number']],
        (v) => post('/api/cameras', Object.assign({ do: 'add' }, v))));
  },

  'Free TV': async (box) => {
    const f = await get('/api/freetv');
    put(box, el('h2', { textContent: 'Free TV' }), el('p', { textContent: f.notice }),
      el('h3', { textContent: 'Lists' }), show(f.community, { community: (l) => button(l.on ? 'Off' : 'On', () => post('/api/freetv', { do: 'list', id: l.id, on: !l.on })) }, 'community'),
      el('h3', { textContent: 'Apps' }), show(f.apps, { apps: (a) => button(a.on ? 'Off' : 'On', () => post('/api/freetv', { do: 'service', id: a.id, on: !a.on })) }, 'apps'),
      el('h3', { textContent: 'Channels' }), f.sources.map((s) => { const b = button(s.name, () => { freeSource = s.id; }); if (s.id === freeSource) b.className = 'chosen'; return b; }),
      form('Add a playlist link', [['name', 'Name'], ['link', 'Link']], (v) => post('/api/freetv', Object.assign({ do: 'link' }, v))));
    if (freeSource) {
      const list = await get('/api/freetv/channels?source=' + encodeURIComponent(freeSource));
      put(box, show(list.channels, { channels: (ch) => button('Play', () => post('/api/freetv/play', { source: freeSource, key: ch.key }), false) }, 'channels'));
    }
  },

  PC: async (box) => {
    // The PC's pages; those marked with * only take a change.
    const pages = ['approvals', 'notifications', 'report', 'sharing', 'crashes', 'about', 'licences', 'scenes', 'buttons', 'network',
      'remote', 'windows', 'apps', 'games', 'folders', 'sites', 'recordfolder', 'ring', 'playback', 'system',
      'profiles', 'programs', 'general', 'licence', 'health*', 'problem*', 'openroms*', 'discover*', 'speedtest*'];
    put(box, el('h2', { textContent: 'This PC' }), pages.map((p) => {
      const b = button(p.replace('*', ''), () => { pcPage = p; });
      if (p === pcPage) b.className = 'chosen';
      return b;
    }));
    const path = '/api/pc/' + pcPage.replace('*', '');
    if (!pcPage.endsWith('*')) {
      const data = await get(path);
      put(box, show(data, {
        requests: (r) => [button('Say yes', () => post(path, { id: r.id, approve: true })), button('Say no', () => post(path, { id: r.id, approve: false }))],
        programs: (p) => button('Install', () => post(path, { install: p.key })),
      }));
      if (pcPage === 'windows') {
        // A screen mode is only tried: the PC goes back to the old one unless it is kept in time.
        put(box, data.modes.map((m) => button('Try ' + m, () => post(path, { resolution: m }))),
          data.trying ? [button('Keep ' + data.trying, () => post(path, { keep: true })), button('Go back', () => post(path, { keep: false }))] : null,
          ['Quieter', 'Louder', 'Mute'].map((k) => button(k, () => post(path, { sound: k }), false)),
          button('Screen saver ' + (data.saver ? 'off' : 'on'), () => post(path, { saver: !data.saver })),
          data.startup.can ? button((data.startup.on ? "Don't start" : 'Start') + ' with Windows', () => post(path, { startWithWindows: !data.startup.on })) : null,
          form('Change the power plan', [['power', 'What', data.power.map((p) => [p.id, p.title])], ['pluggedIn', 'Plugged in', 'checkbox', true],
            ['minutes', 'After', data.choices.map((m) => [m, m ? m + ' min' : 'Never'])]], (v) => post(path, Object.assign(v, { minutes: Number(v.minutes) }))));
      }
      if (pcPage === 'remote') {
        // Access from outside; its two-step sign-in is set up at the PC, in Settings › Web Remote.
        put(box, form('Access from outside', [['on', 'On', 'checkbox', data.on], ['provider', 'Hostname service', data.providers.map((p) => [p.id, p.name]), data.provider],
          ['host', 'Hostname', 'text', data.host], ['user', 'User, if the service has one', 'text', data.user], ['secret', 'Password, token or update address', 'password'],
          ['upnp', 'Open the router (UPnP)', 'checkbox', data.upnp], ['staging', "Let's Encrypt's test certificates", 'checkbox', data.staging]],
          (v) => post(path, Object.assign({ do: 'save' }, v))),
          button('Check now', () => post(path, { do: 'check' })),
          form('Outside port', [['port', 'Port', 'number', data.port]], (v) => post(path, Object.assign({ do: 'port' }, v))));
      }
    }
    put(box, change(path));
  },

  'Home Assistant': async (box) => {
    put(box, el('h2', { textContent: 'Home Assistant' }), show(await get('/api/ha')),
      button('What is on now', async () => { put(box, show(await get('/api/ha/now'))); }, false),
      button('Everything it has', async () => { put(box, show(await get('/api/ha/entities'))); }, false),
      change('/api/ha'));
  },

  Plex: async (box) => {
    put(box, el('h2', { textContent: 'Plex' }), show(await get('/api/plex')),
      form('Save Plex', [['server', 'Server'], ['token', 'Token', 'password']], (v) => post('/api/plex', v)),
      button('Link with a code', () => post('/api/plex/link')),
      button('Test', () => post('/api/plex/test')),
      button('Disconnect', () => post('/api/plex/disconnect')));
  },

  Reset: async (box) => {
    put(box, el('h2', { textContent: 'Reset the TV' }),
      el('p', { textContent: 'This erases every setting on the TV. Type RESET and the main PIN.' }),
      form('Reset', [['confirm', 'Type RESET'], ['pin', 'Main PIN', 'password']], (v) => post('/api/reset', v)));
  },
};

let current = 'Remote';

/** Draws the chosen view from what the TV holds now. */
async function draw() {
  const box = el('section', { id: 'view' });
  document.querySelectorAll('#views button').forEach((b) => { b.className = b.textContent === current ? 'chosen' : ''; });
  try {
    await views[current](box);
  } catch (e) {
    put(box, el('p', { className: 'none', textContent: e.message }));
  }
  $('view').replaceWith(box);
}

function signIn() {
  $('signin').hidden = false;
  $('views').hidden = true;
  $('logout').hidden = true;
  $('view').hidden = true;
  $('pin').focus();
}

function signedIn() {
  $('signin').hidden = true;
  $('views').hidden = false;
  $('logout').hidden = false;
  draw();
}

$('views').append(...Object.keys(views).map((name) => el('button', {
  type: 'button', textContent: name, onclick: () => { current = name; say(''); draw(); },
})));

$('signin').onsubmit = async (event) => {
  event.preventDefault();
  try {
    const reply = await post('/api/login', { pin: $('pin').value, code: $('code').value });
    // From outside the home, a right PIN asks for the two-step code next.
    if (reply.step === 'code') {
      $('codeRow').hidden = false;
      say('Now the code from your phone.');
      return;
    }
    $('pin').value = '';
    $('code').value = '';
    say('');
    signedIn();
  } catch (e) {
    say(e.message, true);
  }
};

$('logout').onclick = () => run(async () => { await post('/api/logout'); signIn(); }, false);

get('/api/state').then(signedIn, signIn);
