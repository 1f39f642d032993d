/*
 * Every click, from whatever view, just calls DalroVoUtil.reset().
 */
package app.settings;

import android.view.View;

import app.dalrovo.DalroVoUtil;

public final class ResetClickListener implements View.OnClickListener {
    @Override
    public final void onClick(View view) {
        DalroVoUtil.reset();
    }
}
