/*
 * Contract for taking a photo, picking one from the album, or compressing an image into a
 * destination path, each ending in a success or failure callback.
 */
package com.valteza.comm.test.activity.i;

/**
 * 拍照、相册选图与压缩，通过 getSystemService("camera_service") 取得；回调在主线程
 */
public interface Camera {
    void getPhotoFromCamera(String destPath, Runnable onSuccess, Runnable onFail);

    void choosePhotoFromAlbum(String destPath, Runnable onSuccess, Runnable onFail);

    void compress(String srcPath, String destPath, int quality, Runnable onSuccess, Runnable onFail);
}
