// Lineage: selecting a list entry or card shows the asset and its neighbours in #panel.
(function () {
  var data = JSON.parse(document.getElementById('lineage-data').textContent);
  var panel = document.getElementById('panel');
  function el(tag, text, cls) {
    var e = document.createElement(tag);
    if (text != null) e.textContent = text;
    if (cls) e.className = cls;
    return e;
  }
  function str(v) {
    return v == null ? '' : typeof v === 'object' ? String(v.id || v.name || JSON.stringify(v)) : String(v);
  }
  function neighbours(title, ids) {
    var list = el('ul');
    Array.from(new Set(ids || [])).forEach(function (id) {
      var a = data.assets[id], b = el('button', a ? str(a.name) : id);
      b.type = 'button';
      b.title = id;
      if (a) b.setAttribute('data-select', id); else b.disabled = true;
      list.appendChild(el('li')).appendChild(b);
    });
    if (!list.firstChild) list.appendChild(el('li', 'none', 'meta'));
    return [el('h3', title), list];
  }
  function select(id, scroll) {
    var a = data.assets[id];
    if (!a) return;
    document.querySelectorAll('g.node').forEach(function (g) {
      var on = g.getAttribute('data-id') === id;
      g.classList.toggle('selected', on);
      if (on && scroll) g.scrollIntoView({ block: 'nearest', inline: 'nearest' });
    });
    document.querySelectorAll('nav.list [data-select]').forEach(function (b) {
      b.setAttribute('aria-current', String(b.getAttribute('data-select') === id));
    });
    var parts = [el('div', str(a.kind), 'kind'), el('h2', str(a.name)),
      el('p', [id, str(a.system), a.source && a.source.path || str(a.location)].filter(Boolean).join(' · '), 'meta')];
    if (a.description) parts.push(el('p', str(a.description)));
    if (a.fields && a.fields.length) {
      var t = el('table'), h = t.appendChild(el('tr'));
      ['Field', 'Type', 'Description'].forEach(function (s) { h.appendChild(el('th', s)); });
      a.fields.forEach(function (f) {
        var r = t.appendChild(el('tr'));
        [f.name, f.type, f.description].forEach(function (s) { r.appendChild(el('td', str(s))); });
      });
      parts.push(el('h3', 'Fields'), t);
    }
    panel.replaceChildren.apply(panel, parts.concat(neighbours('Upstream', data.up[id]), neighbours('Downstream', data.down[id])));
  }
  document.addEventListener('click', function (ev) {
    var b = ev.target.closest('[data-select]');
    if (b) return select(b.getAttribute('data-select'), true);
    var g = ev.target.closest('g.node[data-id]');
    if (g) select(g.getAttribute('data-id'), false);
  });
  if (data.focus != null) select(data.focus, false);
})();
