// Stand-in S3: s3rver on an internal port, behind a small HTTP front on 127.0.0.1:4568
// (path-style, e.g. http://127.0.0.1:4568/tm-event/<key>). Buckets tm-event,
// tm-profilepicture, tm-stickers; data in run/s3; the app's key pair is registered.
// The front decodes aws-chunked (SigV4 streaming) bodies, which the AWS Android SDK sends
// for PutObject/UploadPart and s3rver would store undecoded. Started by start.sh.
const http = require('http');
const path = require('path');
const S3rver = require('s3rver');
const { DUMMY_ACCOUNT } = require('s3rver/lib/models/account');

DUMMY_ACCOUNT.createKeyPair('YOUR_AWS_ACCESS_KEY', 'YOUR_AWS_SECRET_KEY');

// "<hex>;chunk-signature=<sig>\r\n<data>\r\n" ... "0;chunk-signature=<sig>\r\n\r\n" -> data
function decodeChunked(buf) {
  const parts = [];
  let pos = 0;
  while (pos < buf.length) {
    const eol = buf.indexOf('\r\n', pos);
    if (eol < 0) break;
    const size = parseInt(buf.toString('latin1', pos, eol).split(';')[0], 16);
    if (!(size > 0)) break;
    parts.push(buf.subarray(eol + 2, eol + 2 + size));
    pos = eol + 2 + size + 2;
  }
  return Buffer.concat(parts);
}

function isChunked(h) {
  return String(h['x-amz-content-sha256'] || '').startsWith('STREAMING-') ||
    String(h['content-encoding'] || '').includes('aws-chunked');
}

async function main() {
  const s3 = new S3rver({
    address: '127.0.0.1',
    port: 0,
    silent: false,
    directory: path.join(__dirname, 'run', 's3'),
    configureBuckets: ['tm-event', 'tm-profilepicture', 'tm-stickers'].map(name => ({ name })),
  });
  const inner = await s3.run();

  http.createServer((req, res) => {
    const body = [];
    req.on('data', c => body.push(c));
    req.on('end', () => {
      const headers = { ...req.headers };
      let data = Buffer.concat(body);
      if (isChunked(headers)) {
        data = decodeChunked(data);
        const enc = String(headers['content-encoding'] || '').split(',')
          .map(s => s.trim()).filter(s => s && s !== 'aws-chunked').join(',');
        if (enc) headers['content-encoding'] = enc; else delete headers['content-encoding'];
        delete headers['x-amz-decoded-content-length'];
      }
      delete headers['transfer-encoding'];
      if (data.length || headers['content-length'] !== undefined) headers['content-length'] = String(data.length);
      const up = http.request({ host: inner.address, port: inner.port, method: req.method, path: req.url, headers }, r => {
        res.writeHead(r.statusCode, r.headers);
        r.pipe(res);
      });
      up.on('error', e => { res.writeHead(502); res.end(String(e)); });
      up.end(data);
    });
  }).listen(4568, '127.0.0.1', () => console.log('s3 front on http://127.0.0.1:4568, s3rver on', inner.port));
}

main().catch(e => { console.error(e); process.exit(1); });
