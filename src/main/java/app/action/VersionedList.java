/*
 * Base for a versioned list of entries; subclasses pass both values to the constructor, which
 * stores them as given.
 */
package app.action;

import java.util.List;

/** 带版本号的一串条目（如帮助文档解析出的分组）；没有条目时 entries 为 null。 */
public abstract class VersionedList {
    public final int version;
    public final List entries;

    protected VersionedList(int version, List entries) {
        this.version = version;
        this.entries = entries;
    }
}
