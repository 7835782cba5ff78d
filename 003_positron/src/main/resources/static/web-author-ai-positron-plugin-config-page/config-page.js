// Script of the plugin's page in the administration page: tabs, connector sections, actions ZIP upload and save.
(function () {
  var tabs = { serviceConfigTabButton: 'serviceConfig', preferencesConfigTabButton: 'preferencesConfig',
    licenseServerConfigTabButton: 'licenseServerConfig' };
  function showTab(buttonId) {
    Object.keys(tabs).forEach(function (id) {
      var button = document.getElementById(id), content = document.getElementById(tabs[id]);
      if (button && content) {
        button.classList.toggle('active', id === buttonId);
        content.classList.toggle('active', id === buttonId);
      }
    });
  }
  Object.keys(tabs).forEach(function (id) {
    var button = document.getElementById(id);
    if (button) { button.addEventListener('click', function () { showTab(id); }); }
  });
  showTab('serviceConfigTabButton');

  var connectorCombo = document.querySelector('select[name="web.ai.positron.selected.connector"]');
  if (connectorCombo) {
    connectorCombo.addEventListener('change', function () {
      document.querySelectorAll('.connector-section').forEach(function (section) {
        section.style.display = section.id === connectorCombo.value + '-section' ? 'block' : 'none';
      });
    });
  }

  var folderInput = document.getElementById('actionsFolder');
  var fileInput = document.getElementById('myfile');
  var errorLabel = document.getElementById('additionalAIActionsErrLabelId');
  document.getElementById('loadZipFile').addEventListener('click', function () { fileInput.click(); });
  document.getElementById('removeActionsFolder').addEventListener('click', function () { folderInput.value = ''; });
  fileInput.addEventListener('change', function () {
    var file = fileInput.files[0];
    if (!file) { return; }
    fetch('../plugins-dispatcher/additional-custom-actions/upload', { method: 'POST', body: file,
      headers: { 'content-disposition': file.name.replace(/\.zip$/i, '') } })
      .then(function (resp) { if (!resp.ok) { throw new Error('Upload failed: ' + resp.status); } return resp.json(); })
      .then(function (json) { folderInput.value = json.Path; errorLabel.textContent = ''; })
      .catch(function (e) { errorLabel.textContent = e.message; });
  });

  window.openEnterpriseDoc = function () { alert(event.target.title); };

  var save = document.createElement('button');
  save.textContent = 'Save';
  save.addEventListener('click', function () {
    var values = {};
    document.querySelectorAll('input[name], select[name], textarea[name]').forEach(function (field) {
      if (field.type === 'checkbox') {
        values[field.name] = field.checked ? 'on' : 'off';
      } else if (field.type !== 'file') {
        values[field.name] = field.value;
      }
    });
    fetch(location.pathname, { method: 'POST', body: JSON.stringify(values) })
      .then(function (resp) { if (resp.ok) { location.reload(); } else { alert('Save failed: ' + resp.status); } });
  });
  document.body.appendChild(save);
})();
