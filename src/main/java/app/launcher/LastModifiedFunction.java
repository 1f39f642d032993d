package app.launcher;

import java.io.File;
import java.util.function.ToLongFunction;

/** 取文件的最后修改时间。 */
public final class LastModifiedFunction implements ToLongFunction { @Override public final long applyAsLong(Object input) {return ((File)input).lastModified();} }
