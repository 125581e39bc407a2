/*
 * Delete callback that ignores the result; it keeps the service and path given to it but reads
 * neither.
 */
package com.obrevik.kumpulanlagufilmindia;

final class NoOpDeleteCallback implements FileDeleter.DeleteCallback {

    final AudioCacheService service;
    final String path;

    NoOpDeleteCallback(AudioCacheService service, String path) {

        this.service = service;
        this.path = path;

    }

    @Override
    public final void onDeleted(boolean success) {
    }

}
