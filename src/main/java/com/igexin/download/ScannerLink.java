package com.igexin.download;

// The scan path is switched off, so nothing connects this link.
class ScannerLink {
	ScannerLink(DownloadService service) {
	}
}
