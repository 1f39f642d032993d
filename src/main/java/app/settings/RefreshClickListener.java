package app.settings;

import android.view.View;

import app.dalrovo.DalroVoUtil;

/** "取消" while a boot animation waits for payment: drops the job, and the page's listener redraws it. */
public final class RefreshClickListener implements View.OnClickListener {
    @Override
    public void onClick(View view) {
        DalroVoUtil.reset();
    }
}
