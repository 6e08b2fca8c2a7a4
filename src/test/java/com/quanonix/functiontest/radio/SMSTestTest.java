/*
 * Tests the SMS check, which sends a text to the phone's own number and passes when that same text
 * comes back from that number. receive() builds a one-part GSM PDU by hand and broadcasts it as
 * SMS_RECEIVED, so the test controls both sender and body. The first test shows that the right
 * text from another number and other text from the own number are both ignored. It also shows that
 * a passed send's wait does not disturb the next check in a multiple run. The second test shows a
 * missing echo turning into a tester prompt after 30 s.
 */
package com.quanonix.functiontest.radio;

import android.content.Context;
import android.content.Intent;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import com.quanonix.functiontest.CheckRun;
import com.quanonix.functiontest.testcase.R;
import com.quanonix.functiontest.testcase.radiotest.RFTest;
import com.quanonix.functiontest.testcase.telephony.SMSTest;
import com.quanonix.functiontest.testcase.testcase.TestActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSmsManager;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import static com.quanonix.functiontest.testcase.testcase.BaseTestCase.RESULT_FAIL;
import static com.quanonix.functiontest.testcase.testcase.BaseTestCase.RESULT_OK;
import static com.quanonix.functiontest.testcase.testcase.TestCaseManager.TEST_CASE.SMS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SMSTestTest {
    private static final String OWN_NUMBER = "5551234567";
    private final Context app = RuntimeEnvironment.getApplication();
    private final TelephonyManager tel = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);

    /** The SMS_RECEIVED broadcast of a GSM SMS-DELIVER from a 10-digit number, text in UCS-2. */
    private void receive(String from, String text) {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        pdu.write(0x00); // no SMSC
        pdu.write(0x04); // SMS-DELIVER
        // The address length counts digits, 10 here, not bytes.
        pdu.write(from.length());
        pdu.write(0x81);
        // Digits are packed in pairs with the second digit in the high nibble, so "5551234567"
        // gives 0x55, 0x15, 0x32, 0x54, 0x76. The number needs an even count of digits, because an
        // odd count would read past its end.
        for (int i = 0; i < from.length(); i += 2) {
            pdu.write((from.charAt(i + 1) - '0') << 4 | (from.charAt(i) - '0'));
        }
        pdu.write(0x00); // protocol id
        pdu.write(0x08); // UCS-2
        pdu.writeBytes(new byte[] {0x62, 0x21, 0x71, 0x19, 0x20, 0x00, 0x00});
        // UTF-16BE takes two bytes per character, so "other text" gives 20 bytes; the single
        // length byte holds at most 255, so text of up to 127 characters fits.
        byte[] body = text.getBytes(StandardCharsets.UTF_16BE);
        pdu.write(body.length);
        pdu.writeBytes(body);
        app.sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED")
                .putExtra("pdus", new Object[] {pdu.toByteArray()}));
    }

    @Test
    public void ownTextComingBackPasses() {
        shadowOf(tel).setLine1Number(OWN_NUMBER);
        // The 500 ms step lets the check send its text before the test reads it back.
        CheckRun run = CheckRun.open(SMSTest.class).start().advance(500);
        ShadowSmsManager.TextSmsParams sent = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        assertEquals(OWN_NUMBER, sent.getDestinationAddress());
        receive("5550000000", sent.getText());
        receive(OWN_NUMBER, "other text");
        // Neither mismatched message counts as the echo.
        assertNull(run.advance(500).result(SMS));
        receive(OWN_NUMBER, sent.getText());
        assertEquals(RESULT_OK, (int) run.advance(500).result(SMS));

        // the 30-second wait of a passed send leaves the next check's confirm alone
        shadowOf(tel).setNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
        run = CheckRun.open(TestActivity.TEST_TYPE_MULTIPLE, SMSTest.class, RFTest.class).start().advance(500);
        receive(OWN_NUMBER, shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText());
        // The start() here opens the RF check after the SMS check has passed, and the 30 s advance
        // then outlasts the SMS wait.
        run.advance(500).start().advance(30_000);
        assertEquals(app.getString(R.string.rf_confirm), ((TextView) run.view(R.id.tv_confirm_txt)).getText().toString());
    }

    @Test
    public void noEchoWithin30SecondsAsksTheTester() {
        shadowOf(tel).setLine1Number(OWN_NUMBER);
        CheckRun run = CheckRun.open(SMSTest.class).start().advance(500);
        // Just under 30 s after the send, nothing is decided.
        assertNull(run.advance(29_000).result(SMS));
        run.advance(1_000);
        // At 30 s the SMS prompt replaces the wait, and a no answer fails the check.
        assertEquals(app.getString(R.string.sms_confirm),
                ((TextView) run.view(R.id.tv_confirm_txt)).getText().toString());
        assertEquals(RESULT_FAIL, (int) run.answer(false).result(SMS));
    }
}
