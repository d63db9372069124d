package com.igexin.download;

// The service's media scanner link; the scan path is switched off, so nothing connects it.
class ScannerLink {
	ScannerLink(DownloadService service) {
	}
}
