/*
 * Hosts the engine's drawing surface; the static finishing flag is shared by every instance.
 */
package com.galnetra.gb_jp;

import android.content.Context;
import android.view.TextureView;

/**
 * The view the native engine draws on. MTFPActivity.finish() sets finishing.
 */
public class MTFPGLTextureView extends TextureView {
    public static boolean finishing;

    public MTFPGLTextureView(Context context) {
        super(context);
    }
}
