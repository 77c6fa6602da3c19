/* Stand-in for the PictureSelector library (not served): the system picker (ACTION_GET_CONTENT) replaces its
   gallery, so look and gallery options have no effect; a picked image previews in a full-screen dialog. */
package com.luck.picture.lib;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.luck.picture.lib.config.PictureConfig;
import com.luck.picture.lib.entity.LocalMedia;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class PictureSelector {
    // The returned intent cannot carry the request's options, so the last request's are kept here.
    private static Context appContext;
    private static boolean compress;
    private static int maxSelectNum = Integer.MAX_VALUE;

    private final Activity activity;
    private final Fragment fragment;

    private PictureSelector(Activity activity, Fragment fragment) {
        this.activity = activity;
        this.fragment = fragment;
    }

    public static PictureSelector create(Activity activity) {
        return new PictureSelector(activity, null);
    }

    public static PictureSelector create(Fragment fragment) {
        return new PictureSelector(fragment.getActivity(), fragment);
    }

    public SelectionModel openGallery(int mimeType) {
        return new SelectionModel();
    }

    public class SelectionModel {
        private int max = Integer.MAX_VALUE;
        private int mode = PictureConfig.MULTIPLE;
        private boolean compressWanted;

        public SelectionModel theme(int styleId) {
            return this;
        }

        public SelectionModel maxSelectNum(int num) {
            max = num;
            return this;
        }

        public SelectionModel minSelectNum(int num) {
            return this;
        }

        public SelectionModel selectionMode(int mode) {
            this.mode = mode;
            return this;
        }

        public SelectionModel previewImage(boolean enable) {
            return this;
        }

        public SelectionModel isCamera(boolean enable) {
            return this;
        }

        public SelectionModel compress(boolean enable) {
            compressWanted = enable;
            return this;
        }

        public SelectionModel glideOverride(int width, int height) {
            return this;
        }

        public SelectionModel previewEggs(boolean enable) {
            return this;
        }

        public SelectionModel isGif(boolean enable) {
            return this;
        }

        public SelectionModel openClickSound(boolean enable) {
            return this;
        }

        public SelectionModel selectionMedia(List<LocalMedia> selected) {
            return this;
        }

        public void forResult(int requestCode) {
            appContext = activity.getApplicationContext();
            compress = compressWanted;
            // Extra images beyond this limit are not blocked in the picker, as the library's
            // gallery does; obtainMultipleResult drops them, keeping the first ones in the
            // returned order.
            maxSelectNum = mode == PictureConfig.MULTIPLE ? max : 1;
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT)
                    .setType("image/*")
                    .addCategory(Intent.CATEGORY_OPENABLE)
                    .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, maxSelectNum > 1);
            if (fragment != null) {
                fragment.startActivityForResult(intent, requestCode);
            } else {
                activity.startActivityForResult(intent, requestCode);
            }
        }
    }

    /** Shows the picked image at position full screen; a tap closes it. */
    public void externalPicturePreview(int position, List<LocalMedia> medias) {
        // Only the item at position is shown, with no paging to the other medias as the library's
        // preview allows.
        final Dialog dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        ImageView image = new ImageView(activity);
        image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.setContentView(image);
        Glide.with(activity).load(medias.get(position).getPath()).into(image);
        dialog.show();
    }

    /** The picked images: a file: uri gives its path, a content: uri is copied into the cache first. */
    public static List<LocalMedia> obtainMultipleResult(Intent data) {
        List<Uri> uris = new ArrayList<>();
        if (data != null && data.getClipData() != null) {
            ClipData clip = data.getClipData();
            for (int i = 0; i < clip.getItemCount(); i++) {
                uris.add(clip.getItemAt(i).getUri());
            }
        } else if (data != null && data.getData() != null) {
            uris.add(data.getData());
        }
        List<LocalMedia> result = new ArrayList<>();
        for (Uri uri : uris) {
            if (result.size() >= maxSelectNum) {
                break;
            }
            try {
                result.add(toMedia(uri));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    private static LocalMedia toMedia(Uri uri) throws IOException {
        String path;
        String type;
        if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            ContentResolver resolver = appContext.getContentResolver();
            String mime = resolver.getType(uri);
            type = mime != null ? mime : "image/jpeg";
            File file = File.createTempFile("picked_", "." + type.substring(type.indexOf('/') + 1), appContext.getCacheDir());
            try (InputStream in = resolver.openInputStream(uri); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                }
            }
            path = file.getAbsolutePath();
        } else {
            path = uri.getPath();
            String ext = path.substring(path.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
            type = ext.matches("png|gif|webp|bmp") ? "image/" + ext : "image/jpeg";
        }
        LocalMedia media = new LocalMedia();
        media.setPath(path);
        media.setPictureType(type);
        // No smaller file is written: compressPath is the original path, whereas the library
        // compresses the image into a new file.
        if (compress) {
            media.setCompressed(true);
            media.setCompressPath(path);
        }
        return media;
    }
}
