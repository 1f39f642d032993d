/*
 * Receives a (value, display name) pair chosen for a keymap Rule, writes it into the rule and then
 * rebuilds the page. Kind 0 fills param and paramName; any other kind fills actParam and
 * actParamName.
 */
package app.settings;

import app.desktop.Rule;

import java.util.function.BiConsumer;

public final class PairValueConsumer implements BiConsumer {
    public final int kind;
    public final KeymapTaskPage owner;
    public final Rule info;

    public PairValueConsumer(KeymapTaskPage parent, Rule rule, int variant) {
        this.kind = variant;
        this.owner = parent;
        this.info = rule;
    }

    @Override
    public final void accept(Object first, Object second) {
        int idx = this.kind;
        String a = (String) first;
        String b = (String) second;
        switch (idx) {
        case 0:
            SettingsRowBuilder self = this.owner;
            Rule rule = this.info;
            rule.param = a;
            rule.paramName = b;
            // The page is refreshed only after both fields are set, so it never shows a value with
            // a stale name.
            self.refreshActivity();
            break;
        default:
            SettingsRowBuilder other = this.owner;
            Rule napi = this.info;
            napi.actParam = a;
            napi.actParamName = b;
            other.refreshActivity();
        }
    }
}
