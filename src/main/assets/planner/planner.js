// Sends the typed request to the app through its BTPNative bridge, with a fresh id, and lists
// every reply the app posts back.
var nextId = 1;
var replies = document.getElementById('replies');
if (window.BTPNative) {
  BTPNative.onmessage = function (event) { replies.textContent += event.data + '\n'; };
  document.getElementById('send').onclick = function () {
    var request = JSON.parse(document.getElementById('request').value);
    request.id = String(nextId++);
    BTPNative.postMessage(JSON.stringify(request));
  };
} else {
  replies.textContent = 'The app bridge is not available.';
}
