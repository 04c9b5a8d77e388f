// Injected at document start on https://erp-staging.example. A click on a link to this origin's
// /switch page, the second account's start page, asks the app for the second-account screen
// through the GoldenSecondAccount object that the app's message listener puts in the page.
document.addEventListener('click', function (event) {
    var link = event.target.closest ? event.target.closest('a[href]') : null;
    if (!link || link.origin !== location.origin || link.pathname !== '/switch') return;
    event.preventDefault();
    GoldenSecondAccount.postMessage('open');
}, true);
