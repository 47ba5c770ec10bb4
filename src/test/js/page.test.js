// Runs the bundled page's own script with a fake AndroidRadio and the few DOM calls it makes.
const test = require('node:test');
const assert = require('node:assert');
const fs = require('node:fs');
const vm = require('node:vm');

const html = fs.readFileSync(__dirname + '/../../main/assets/index.html', 'utf8');
const script = html.match(/<script>([\s\S]*)<\/script>/)[1];

function load(search, stored) {
  const calls = [];
  const elements = {};
  const storage = new Map(Object.entries(stored || {}));
  const page = {
    calls, elements, storage,
    location: { search },
    localStorage: { getItem: k => storage.get(k) ?? null, setItem: (k, v) => storage.set(k, String(v)) },
    document: { getElementById: id => (elements[id] = elements[id] || {}) },
    AndroidRadio: {
      play: id => calls.push('play ' + id),
      stop: () => calls.push('stop'),
      volume: level => calls.push('volume ' + level),
    },
  };
  page.window = page;
  vm.runInNewContext(script, page);
  return page;
}

test('remote keys drive the radio bridge', () => {
  const page = load('');
  assert.deepStrictEqual(page.calls, []);
  page.chatiKey('ArrowRight');
  page.chatiKey('ArrowRight');
  page.chatiKey('ArrowLeft');
  assert.match(page.elements.house.className, /focused/);
  page.chatiKey('Enter');
  page.chatiNativeRadioReady();
  assert.match(page.elements.house.className, /playing/);
  assert.strictEqual(page.elements.status.textContent, 'Playing house');
  assert.strictEqual(page.storage.get('chatiStation'), 'house');
  page.chatiKey('MediaPlayPause');
  page.chatiKey('MediaPlayPause');
  page.chatiKey('Backspace');
  for (let i = 0; i < 6; i++) page.chatiKey('ArrowUp');
  page.chatiKey('ArrowDown');
  assert.deepStrictEqual(page.calls, ['play house', 'stop', 'play house', 'stop',
    'volume 0.6', 'volume 0.7', 'volume 0.8', 'volume 0.9', 'volume 1', 'volume 1', 'volume 0.9']);
  page.chatiKey('Enter');
  page.chatiNativeRadioError();
  assert.strictEqual(page.elements.status.textContent, 'Stream error');
  assert.doesNotMatch(page.elements.house.className, /playing/);
});

test('the screensaver plays the station last played, else the first', () => {
  assert.deepStrictEqual(load('?screensaver=1', { chatiStation: 'lofi' }).calls, ['play lofi']);
  assert.deepStrictEqual(load('?screensaver=1').calls, ['play noir']);
});
