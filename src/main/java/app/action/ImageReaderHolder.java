/*
 * Plain holder for an image reader, a lyric cache and a string setter.
 */
package app.action;

import android.media.ImageReader;

import app.dalrovo.DalrovoStringSetter;
import app.launcher.LyricCache;

public final class ImageReaderHolder
{
    public ImageReader imageReader;
    public LyricCache cacheDir;
    public DalrovoStringSetter listener;
}
