/*
 * Checks which DalroVoUtil states count as busy and that the error texts shown to users keep
 * addresses out.
 */
package app.dalrovo;

import static org.junit.Assert.assertEquals;

import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.net.ApiException;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class DalroVoUtilTest {

    @Test
    public void busyStatesAreTheWorkingOnes() {
        // state is static, so the original value is restored in finally. Busy holds for 2, 3 and 5
        // to 8, but not for 0, 1, 4, 9 or 10.
        int saved = DalroVoUtil.state;
        try {
            for (int s = 0; s <= 10; s++) {
                DalroVoUtil.state = s;
                assertEquals(String.valueOf(s), s == 2 || s == 3 || (s >= 5 && s <= 8), DalroVoUtil.isBusy());
            }
        } finally {
            DalroVoUtil.state = saved;
        }
    }

    @Test
    public void errorsShownToTheUserNeverCarryAnAddress() {
        // A message that contains an address becomes a generic network text and other messages
        // pass through. An unknown exception shows only its class's simple name, and an
        // ApiException shows its user message.
        assertEquals("网络不稳，稍后再试", DalroVoUtil.describeError(new IOException("connect https://api.example/x failed")));
        assertEquals("下载失败（500），稍后再试", DalroVoUtil.describeError(new IOException("下载失败（500），稍后再试")));
        assertEquals("出错了：IllegalStateException", DalroVoUtil.describeError(new IllegalStateException("x")));
        assertEquals("额度用完了", DalroVoUtil.describeError(new ApiException(429, "quota", "额度用完了", null)));
    }
}
