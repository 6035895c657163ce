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
    else say(reply ? 'Done.' : '');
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
 * choices (sent as the value given, number or text), each with what the TV has now where it is
 * known. Sends only the fields that are filled in, so a blank one keeps what the TV has.
 */
function form(title, fields, send) {
  const inputs = {};
  const rows = fields.map(([name, label, type, now]) => {
    let input;
    if (Array.isArray(type)) {
      input = el('select', {}, type.map(([v, l]) => el('option', { value: v, textContent: l })));
      input.choices = type.map(([v]) => v);
    } else {
      input = el('input', { type: type || 'text', step: 'any' });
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
        else if (input.choices) values[name] = input.choices[input.selectedIndex];
        else if (input.value !== '') values[name] = input.type === 'number' ? Number(input.value) : input.value;
      }
      run(() => send(values));
    },
  }, el('h3', { textContent: title }), rows, el('button', { type: 'submit', textContent: title }));
}

/** A switch's button: it names what a press turns it to. */
const flip = (label, on, send) => button(label + (on ? ' off' : ' on'), () => send(!on));

/** A setting's name as words: recordKeepDays is "record keep days". */
const words = (name) => name.replace(/([A-Z])/g, ' $1').toLowerCase();

/** Minutes after midnight as a time field has them, and back. */
const clock = (m) => String(Math.floor(m / 60)).padStart(2, '0') + ':' + String(m % 60).padStart(2, '0');
const fromClock = (t) => t.split(':').reduce((h, m) => h * 60 + Number(m));

const kinds = [['Live', 'Live TV'], ['Movies', 'Films'], ['Series', 'Series']];
const playButton = (row) => button('Play', () => post('/api/play', { kind: row.kind, id: row.id, name: row.name, extension: row.extension || '' }), false);

// What the TV's guide last showed for a channel, kept while the Live TV view is drawn again.
let guideFor = null;
let searchFor = '';
let categoryKind = 'Live';
let freeSource = '';
let pcPage = 'approvals';
// The row of a This PC page being changed (null: a new one), what its last action answered, and
// the Home Assistant list shown.
let pcItem = null;
let pcShown = null;
let haList = '';
let ringTyped = {};

/** This PC's pages that take changes: what each draws from its data, with its forms and buttons. */
const pcPages = {
  approvals: (d, path) => show(d, {
    requests: (r) => [button('Say yes', () => post(path, { id: r.id, approve: true })), button('Say no', () => post(path, { id: r.id, approve: false }))],
  }),
  notifications: (d, path) => [show(d), button('Clear them', () => post(path))],
  report: (d, path) => [show(d), flip('Weekly report', d.enabled, (on) => post(path, { on })), button('Send it now', () => post(path, { do: 'send' }))],
  sharing: (d, path) => [show(d),
    form('Register for alert mail', [['email', 'Email address', 'email', d.email]], (v) => post(path, { do: 'register', email: v.email || '' })),
    d.waiting ? form('Confirm the address', [['code', 'The code in the email']], (v) => post(path, { do: 'verify', code: v.code || '' })) : null,
    flip('Email alerts', d.emailAlerts, (on) => post(path, { do: 'alerts', on })),
    button('Send a test email', () => post(path, { do: 'test' })),
    button('Forget the address', () => post(path, { do: 'forget' })),
    form('Save the household sync code', [['code', 'Sync code', 'text', d.syncCode]], (v) => post(path, { do: 'sync', code: v.code || '' })),
    form('Save the settings as a preset', [['name', 'Name']], (v) => post(path, { do: 'savepreset', name: v.name || '' })),
    d.presets.map((name) => el('p', {}, name + ' ', button('Use', () => post(path, { do: 'applypreset', name })),
      button('Delete', () => post(path, { do: 'deletepreset', name }))))],
  crashes: (d, path) => [show(d), button('Clear the crash logs', () => post(path, { do: 'clear' }))],
  scenes: (d, path) => {
    const s = d.items.find((x) => x.id === pcItem) || { id: '' };
    return [show(d, { items: (x) => [button('Run', () => post(path, { run: x.id })), button('Change', () => { pcItem = x.id; }),
      button('Remove', () => post(path, { items: d.items.filter((y) => y !== x) }))] }),
    button('Add a scene', () => { pcItem = null; }),
    form(s.id ? 'Save ' + s.name : 'Add the scene', [['name', 'Name', 'text', s.name], ['icon', 'Icon', 'text', s.icon],
      ['lights', 'Lights', [['', 'Leave them'], ['on', 'On'], ['off', 'Off']], s.lights], ['brightness', 'Brightness (%, 0 leaves it)', 'number', s.brightness],
      ['volume', 'Volume (%, -1 leaves it)', 'number', s.volume], ['urls', 'Addresses to call (with commas)', 'text', (s.urls || []).join(', ')],
      ['goTo', 'Then open (a section, such as LiveTv)', 'text', s.goTo]], (v) => {
      const scene = Object.assign({}, s, v, { urls: (v.urls || '').split(',').map((u) => u.trim()).filter(Boolean) });
      return post(path, { items: s.id ? d.items.map((x) => (x.id === s.id ? scene : x)) : d.items.concat(scene) });
    })];
  },
  buttons: (d, path) => {
    const b = d.buttons.find((x) => x.id === pcItem) || { id: '' };
    return [show(d, { buttons: (x) => [button('Press', () => post(path, { run: x.id })), button('Change', () => { pcItem = x.id; }),
      button('Remove', () => post(path, { buttons: d.buttons.filter((y) => y !== x) }))] }),
    button('Add a button', () => { pcItem = null; }),
    form(b.id ? 'Save ' + b.n : 'Add the button', [['n', 'Name', 'text', b.n], ['i', 'Icon', 'text', b.i], ['u', 'Address', 'text', b.u],
      ['m', 'Method', [['GET', 'GET'], ['POST', 'POST']], b.m], ['b', 'Body (for POST)', 'text', b.b]], (v) => {
      const made = Object.assign({}, b, v);
      return post(path, { buttons: b.id ? d.buttons.map((x) => (x.id === b.id ? made : x)) : d.buttons.concat(made) });
    })];
  },
  network: (d, path) => [show(d),
    flip('Live TV for an old TV', d.oldTv, (oldTv) => post(path, { oldTv })),
    // The page follows the remote to its new port once it has moved.
    form('Web remote port', [['port', 'Port', 'number', d.port]], async (v) => {
      const reply = await post(path, { port: v.port });
      setTimeout(() => { location.port = reply.port; }, 2500);
      return reply;
    }),
    form('Phone app port', [['phonePort', 'Port', 'number', d.phonePort]], (v) => post(path, { phonePort: v.phonePort }))],
  remote: (d, path) => [show(d),
    // Access from outside; its two-step sign-in is set up at the PC, in Settings › Web Remote.
    form('Access from outside', [['on', 'On', 'checkbox', d.on], ['provider', 'Hostname service', d.providers.map((p) => [p.id, p.name]), d.provider],
      ['host', 'Hostname', 'text', d.host], ['user', 'User, if the service has one', 'text', d.user], ['secret', 'Password, token or update address', 'password'],
      ['upnp', 'Open the router (UPnP)', 'checkbox', d.upnp], ['staging', "Let's Encrypt's test certificates", 'checkbox', d.staging]],
    (v) => post(path, Object.assign({ do: 'save' }, v))),
    button('Check now', () => post(path, { do: 'check' })),
    form('Outside port', [['port', 'Port', 'number', d.port]], (v) => post(path, Object.assign({ do: 'port' }, v)))],
  windows: (d, path) => [show(d),
    // A screen mode is only tried: the PC goes back to the old one unless it is kept in time.
    d.modes.map((m) => button('Try ' + m, () => post(path, { resolution: m }))),
    d.trying ? [button('Keep ' + d.trying, () => post(path, { keep: true })), button('Go back', () => post(path, { keep: false }))] : null,
    ['Quieter', 'Louder', 'Mute'].map((k) => button(k, () => post(path, { sound: k }), false)),
    flip('Screen saver', d.saver, (saver) => post(path, { saver })),
    flip('Voice commands', d.voice.on, (voice) => post(path, { voice })),
    d.startup.can ? button((d.startup.on ? "Don't start" : 'Start') + ' with Windows', () => post(path, { startWithWindows: !d.startup.on })) : null,
    form('Change the power plan', [['power', 'What', d.power.map((p) => [p.id, p.title])], ['pluggedIn', 'Plugged in', 'checkbox', true],
      ['minutes', 'After', d.choices.map((m) => [m, m ? m + ' min' : 'Never'])]], (v) => post(path, v)),
    el('h3', { textContent: "Open Windows' settings on the PC" }),
    [['display', 'Display'], ['sound', 'Sound'], ['sounds', 'Sounds'], ['power', 'Power and sleep'], ['saver', 'Screen saver'], ['mirror', 'Project']]
      .map(([open, label]) => button(label, () => post(path, { open }))),
    el('h3', { textContent: 'The PC' }),
    [['Restart', 'Restart'], ['Shutdown', 'Shut down'], ['Hibernate', 'Hibernate']]
      .map(([powerDo, label]) => button(label, () => (window.confirm(label + ' the PC?') ? post(path, { powerDo }) : null)))],
  apps: (d, path) => show(d, {
    apps: (a) => [button(a.listed ? 'Hide' : 'Show', () => post(path, { ids: [a.id], listed: !a.listed })),
      button(a.home ? 'Take off Home' : 'Put on Home', () => post(path, { home: a.id, on: !a.home })), a.added ? button('Remove', () => post(path, { remove: a.id })) : null],
  }),
  games: (d, path) => [show(d), button('Clear the recently played list', () => post(path))],
  folders: (d, path) => {
    const f = d.folders.find((x) => x.path === pcItem) || {};
    return [show(d, { folders: (x) => [button('Change', () => { pcItem = x.path; }), button('Remove', () => post(path, { remove: x.path }))] }),
      button('Add a folder', () => { pcItem = null; }),
      form(f.path ? 'Save ' + f.name : 'Add the folder', [['path', 'Address, like \\\\MEDIA-PC\\Films or D:\\Videos', 'text', f.path], ['name', 'Name', 'text', f.name],
        ['user', 'User name', 'text', f.user], ['password', 'Password' + (f.hasPassword ? ' (blank keeps it)' : ''), 'password'],
        ['anyway', "Save it even if it can't be opened now", 'checkbox', false]], (v) => post(path, Object.assign({ original: f.path || '' }, v)))];
  },
  sites: (d, path) => [show(d, { sites: (x) => button('Remove', () => post(path, { remove: x.url })) }),
    form('Add a website', [['title', 'Title'], ['url', 'Address']], (v) => post(path, v))],
  recordfolder: (d, path) => [show(d),
    form('Save recordings in', [['folder', 'Folder (blank: the standard one)', 'text', d.standard ? '' : d.folder]], (v) => post(path, v))],
  ring: (d, path) => [show(d),
    // What was typed stays while Ring asks for its code.
    d.signedIn ? button('Sign out', () => post(path, { do: 'signout' }))
      : form('Sign in to Ring', [['email', 'Email', 'email', ringTyped.email], ['password', 'Password', 'password', ringTyped.password],
        ['code', 'The code Ring sent, when it asks']], async (v) => {
        ringTyped = v;
        const reply = await post(path, Object.assign({ do: 'signin' }, v));
        if (!reply.wantsCode) ringTyped = {};
        return reply;
      }),
    form('Ring options', [['motion', 'Motion alerts', 'checkbox', d.motion], ['snapshot', 'Pictures with a ring', 'checkbox', d.snapshot]],
      (v) => post(path, Object.assign({ do: 'options' }, v)))],
  playback: (d, path) => form('Save playback', Object.keys(d).sort().map((k) => [k, words(k), typeof d[k] === 'boolean' ? 'checkbox' : 'number', d[k]]), (v) => post(path, v)),
  system: (d, path) => {
    const act = (what, more) => post(path, Object.assign({ do: what }, more));
    const b = d.backup;
    return [show(d),
      flip('Folders as a grid', d.filesGrid, (on) => act('filesgrid', { on })),
      flip('Mirroring from phones', d.mirror, (on) => act('mirror', { on })),
      flip('Phones seeing the screen', d.liveView, (on) => act('liveview', { on })),
      flip('Casting', d.cast.on, (on) => act('cast', { on })),
      flip('Daily check-in', d.checkin.on, (on) => act('checkin', { on })),
      button('Look for an update', () => act('check')),
      d.update.available ? button('Install ' + d.update.available, () => act('install')) : null,
      b ? [el('h3', { textContent: 'Online backup' }),
        button('Back up now', () => act('backupNow')),
        flip('Automatic backup', b.auto, (on) => act('backupAuto', { on })),
        button('Show the recovery code', () => act('backupCode')),
        flip('A copy of the code with support', b.codeKept, (on) => act('backupKeep', { on })),
        button('Leave passwords out', () => act('backupNoPassword')),
        form('Backup password', [['password', 'Password (8 or more)', 'password']], (v) => act('backupPassword', v)),
        form('Email the recovery code', [['email', 'Email address', 'email']], (v) => act('backupMail', v)),
        form('Restore this PC', [['password', 'Backup password (blank: the saved one)', 'password']], (v) => act('backupRestore', v)),
        form('Restore by recovery code', [['code', 'Recovery code'], ['password', 'Backup password', 'password']], (v) => act('backupOldRestore', v))] : null];
  },
  profiles: async (d, path) => {
    const family = await get('/api/family');
    const apps = (await get('/api/pc/apps')).apps;
    const p = d.profiles.find((x) => x.id === pcItem) || { id: '', name: '', admin: false, askPin: true, tabs: ['Apps'], settingsTabs: [],
      homeLayout: [], hiddenTabs: [], apps: [],
      maxVolume: 100, maxAge: 99, dailyMinutes: 0, fromMinutes: 420, toMinutes: 1140, canSearch: true, canLights: true };
    const born = ((family.people.find((x) => x.id === p.id) || {}).birthday || '').split('-').reverse().join('/');
    const tabs = d.tabs.concat({ id: 'Settings', name: 'Settings (adults)' });
    // With no cards chosen, Home shows them all.
    const cards = p.homeLayout.length ? p.homeLayout : d.widgets.map((w) => w.id);
    const people = d.profiles.map((x) => ({ name: x.avatar + ' ' + x.name, adult: x.admin, main: x.owner, ownPin: x.hasPin, askPin: x.askPin,
      ratings: x.maxAge, minutes: x.dailyMinutes, diary: x.hasCalendar, icloud: x.icloudUser }));
    return [show(people, { people: (row) => {
      const x = d.profiles[people.indexOf(row)];
      return [button('Change', () => { pcItem = x.id; }), button('Show the welcome', () => post(path, { preview: x.id })),
        button('Delete', () => (window.confirm('Delete ' + x.name + '?') ? post(path, { delete: x.id }) : null))];
    } }, 'people'),
    button('Add a person', () => { pcItem = null; }),
    form(p.id ? 'Save ' + p.name : 'Add the person', [['name', 'Name', 'text', p.name], ['avatar', 'Picture', d.avatars.map((a) => [a, a]), p.avatar],
      ['hue', 'Colour', d.colours.map((c) => [c.hue, c.name]), p.hue], ['skin', 'Colour theme', [['', 'As the TV']].concat(d.skins.map((t) => [t.id, t.name])), p.skin],
      ['birthday', 'Birthday, like 25/12/2015', 'text', born], ['admin', 'Type', [[false, 'Kid'], [true, 'Adult']], p.admin],
      ['makeOwner', 'Make them the main admin (adults)', 'checkbox', false],
      ['newPin', 'Their own PIN, 4 numbers (adults)', 'password'], ['useMainPin', 'Use the main PIN instead', 'checkbox', false],
      ['askPin', 'Ask for the PIN on this PC (adults)', 'checkbox', p.askPin],
      ['maxAge', 'Ratings', d.ages.map((a) => [a.age, a.name]), p.maxAge],
      ['dailyMinutes', 'Screen time a day', d.dailyLimits.map((m) => [m, m ? m + ' min' : 'No limit']), p.dailyMinutes],
      ['maxVolume', 'Loudest volume', d.volumes.map((m) => [m, m + '%']), p.maxVolume],
      ['scheduleOn', 'Only in the allowed hours (kids)', 'checkbox', p.scheduleOn], ['fromMinutes', 'Allowed from', 'time', clock(p.fromMinutes)],
      ['toMinutes', 'Allowed until', 'time', clock(p.toMinutes)],
      ['canSearch', 'Can search', 'checkbox', p.canSearch], ['canLights', 'Can work the lights', 'checkbox', p.canLights],
      ['allApps', 'All apps (adults)', 'checkbox', p.allApps]]
      .concat(tabs.map((t) => ['tab:' + t.id, 'Page: ' + t.name, 'checkbox', p.tabs.includes(t.id)]),
        d.settingsParts.map((t) => ['set:' + t.id, 'Settings: ' + t.name + ' (adults)', 'checkbox', p.settingsTabs.includes(t.id)]),
        d.widgets.map((w) => ['home:' + w.id, 'Home card: ' + w.title, 'checkbox', cards.includes(w.id)]),
        p.owner ? d.tabs.map((t) => ['hide:' + t.id, 'Hide the page: ' + t.name, 'checkbox', p.hiddenTabs.includes(t.id)]) : [],
        apps.map((a) => ['app:' + a.id, 'App: ' + a.name, 'checkbox', p.apps.includes(a.id)]),
        [['calendar', 'Diary link, webcal:// or https://' + (p.hasCalendar ? ' (blank keeps it)' : '')], ['forgetCalendar', 'Forget the diary link', 'checkbox', false],
          ['icloudUser', 'iCloud diary: Apple ID', 'text', p.icloudUser], ['icloudPassword', 'iCloud app-specific password', 'password']]),
    async (v) => {
      const save = { id: p.id, tabs: [], settingsTabs: [], homeLayout: [], hiddenTabs: [], apps: [] };
      const lists = { tab: 'tabs', set: 'settingsTabs', home: 'homeLayout', hide: 'hiddenTabs', app: 'apps' };
      for (const [k, x] of Object.entries(v)) {
        // An app's id holds colons of its own: the list's name is before the first.
        const at = k.indexOf(':');
        const list = at > 0 ? lists[k.slice(0, at)] : null;
        if (list) { if (x) save[list].push(k.slice(at + 1)); } else save[k] = x;
      }
      // The form offers only the apps of whoever is signed in on the TV: the person keeps the others.
      save.apps = save.apps.concat(p.apps.filter((id) => !apps.some((a) => a.id === id)));
      // A new type takes that type's pages and apps, as on the TV's own editor.
      if (save.admin !== p.admin) Object.assign(save, { tabs: save.admin ? d.tabs.map((t) => t.id) : ['Apps'], allApps: save.admin });
      save.fromMinutes = fromClock(v.fromMinutes || clock(p.fromMinutes));
      save.toMinutes = fromClock(v.toMinutes || clock(p.toMinutes));
      const reply = await post(path, { save });
      // The birthday is the family's: it goes to the person just saved, found anew when added, whose
      // form then shows even if the birthday is refused.
      pcItem = p.id || (await get(path)).profiles.map((x) => x.id).find((x) => !d.profiles.some((y) => y.id === x));
      if (v.birthday !== undefined) await post('/api/family/person', { id: pcItem, birthday: v.birthday }).catch(async (e) => { await draw(); throw e; });
      return reply;
    })];
  },
  programs: (d, path) => [show(d, { programs: (p) => button('Install', () => post(path, { install: p.key })) }),
    d.programs.some((p) => p.restart) ? button('Restart Controly TV', () => post(path, { restart: true })) : null],
  general: (d, path) => [
    form('Save general', [['use24Hour', '24-hour clock', 'checkbox', d.use24Hour], ['livePreview', 'Live TV preview', 'checkbox', d.livePreview],
      ['videoChip', 'Video on the graphics chip', 'checkbox', d.videoChip], ['graphicsAcceleration', 'Graphics acceleration', 'checkbox', d.graphicsAcceleration],
      ['autoLogout', 'Sign out when left alone', 'checkbox', d.autoLogout], ['introSeconds', 'Intro (seconds)', 'number', d.introSeconds],
      ['learnSound', 'Sound in Learn', 'checkbox', d.learnSound], ['newsTicker', 'News ticker', 'checkbox', d.newsTicker],
      ['newsCountry', 'News from', d.newsCountries.map((c) => [c.code, c.name]), d.newsCountry], ['newsFeed', 'Own news link', 'text', d.newsFeed],
      ['audioLanguage', 'Sound', d.languages.map((l) => [l.code, l.sound]), d.audioLanguage],
      ['subtitleLanguage', 'Subtitles', d.languages.map((l) => [l.code, l.subtitles]), d.subtitleLanguage]], (v) => post(path, v)),
    // Only a changed folder or picture is sent, so an unchanged games folder isn't moved again.
    form('Folders and picture', [['photoFolder', 'Photo folder', 'text', d.photoFolder], ['backgroundPicture', 'Background picture', 'text', d.backgroundPicture],
      ['gamesFolder', 'Games folder', 'text', d.gamesFolder], ['moveGames', 'Move the games there', 'checkbox', false]], (v) => {
      for (const k of ['photoFolder', 'backgroundPicture', 'gamesFolder']) { v[k] = v[k] || ''; if (v[k] === d[k]) delete v[k]; }
      return post(path, v);
    }),
    form('Consoles shown in Games', d.consoles.map((c) => [c.id, c.name, 'checkbox', c.shown]),
      (v) => post(path, { hiddenConsoles: d.consoles.filter((c) => !v[c.id]).map((c) => c.id).join(',') })),
    form('Weather: ' + (d.weatherPlace || 'no place yet'), [['search', 'Find a town or city']], async (v) => { pcShown = await post(path, { search: v.search || '' }); }),
    button('System files for games', async () => { pcShown = await post(path, { systemFiles: true }); }),
    button('Download the missing cores', () => post(path, { downloadCores: true })),
    [['Catalog', 'channels'], ['Guide', 'TV guide'], ['Logos', 'channel logos']].map(([refresh, label]) => button('Fetch the ' + label + ' again', () => post(path, { refresh }))),
    form('Change the main PIN', [['current', 'The PIN now', 'password'], ['next', 'The new PIN, 4 numbers', 'password']],
      (v) => post(path, { pin: { current: v.current || '', next: v.next || '' } })),
    button('Turn the web remote off', () => post(path, { webRemote: false }))],
  licence: (d, path) => [show(d), form('Unlock', [['code', 'Licence code']], (v) => post(path, { code: v.code || '' })),
    d.licensed ? button('Remove the licence from this PC', () => post(path, { remove: true })) : null],
  health: (d, path) => button('Check the PC', async () => { pcShown = await post(path); }),
  problem: (d, path) => form('Problem report', [['note', 'What went wrong'], ['send', 'Send it (else only show what is sent)', 'checkbox', false]], (v) => post(path, v)),
  openroms: (d, path) => button('Open the games folder on the PC', () => post(path)),
  discover: (d, path) => [button('Find computers sharing folders', async () => { pcShown = await post(path, {}); }),
    form('Sign in to a computer', [['host', 'Name or address'], ['user', 'User name'], ['password', 'Password', 'password']], async (v) => { pcShown = await post(path, v); })],
  speedtest: (d, path) => button('Test the internet speed', () => post(path)),
};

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
      const b = button(p.replace('*', ''), () => { pcPage = p; pcItem = null; pcShown = null; say(''); });
      if (p === pcPage) b.className = 'chosen';
      return b;
    }));
    const path = '/api/pc/' + pcPage.replace('*', '');
    const data = pcPage.endsWith('*') ? {} : await get(path);
    const page = pcPages[pcPage.replace('*', '')];
    put(box, page ? await page(data, path) : show(data));
    // What the page's last search or check answered; a place found is chosen from here.
    if (pcShown) put(box, show(pcShown, { places: (p) => button('Use', () => { pcShown = null; return post(path, { place: p }); }) }, 'places'));
  },

  'Home Assistant': async (box) => {
    const h = await get('/api/ha');
    const ha = (body) => post('/api/ha', body);
    put(box, el('h2', { textContent: 'Home Assistant' }), show(h),
      form('Connect', [['url', 'Address', 'text', h.url], ['token', 'Long-lived access token' + (h.hasToken ? ' (blank keeps it)' : ''), 'password']],
        (v) => ha(Object.assign({ do: 'save' }, v))),
      button('Forget it', () => ha({ do: 'forget' })),
      [['now', 'What is on now'], ['entities', 'Everything it has']].map(([list, label]) => {
        const b = button(label, () => { haList = list; });
        if (list === haList) b.className = 'chosen';
        return b;
      }));
    if (!haList) return;
    // A hub that can't be reached says so here, below its settings.
    const items = await get('/api/ha/' + haList).then((r) => r.items, (e) => e.message);
    if (typeof items === 'string') return put(box, el('p', { className: 'none', textContent: items }));
    put(box, show(items, { items: (e) => [
      e.switches ? [button('On', () => ha({ do: 'set', id: e.id, on: true })), button('Off', () => ha({ do: 'set', id: e.id, on: false }))] : null,
      e.runs ? button('Run', () => ha({ do: 'set', id: e.id, on: true })) : null] }, 'items'));
    if (haList === 'entities') put(box, form('Show these', items.map((e) => [e.id, e.name, 'checkbox', e.picked]),
      (v) => ha({ do: 'pick', ids: items.filter((e) => v[e.id]).map((e) => e.id) })));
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
