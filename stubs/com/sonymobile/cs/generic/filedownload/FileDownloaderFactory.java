// Stand-in for the maker's generic library: the client's downloader factory, handed on to ManifestService.
package com.sonymobile.cs.generic.filedownload;

/**
 * Provides the client's downloads. The bundle only hands it on.
 */
public interface FileDownloaderFactory {
}
