/*
 * Checks that DataChannelAction.valueOf decodes a data channel message's bytes into an action and
 * puts any text after the action's name in the wrapper's extra field. Each table row gives a wire
 * form with its expected action and payload; an unknown name or a missing RTCC prefix decodes to
 * null with no payload.
 */
package com.lanmezo.universal.internal.model;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DataChannelActionTest {

    @Test
    public void inBandBytesDecodeToTheirActionAndPayload() {
        // OCR and OCR_SUCCESS share a prefix: "RTCCOCRSUCCESS" must decode to OCR_SUCCESS, not to
        // OCR with the payload "SUCCESS".
        Object[][] rows = {
                // wire form, action, payload
                {"RTCCPTR00100020|01|02", DataChannelAction.POINTER, "00100020|01|02"},
                {"RTCCERASE", DataChannelAction.ERASE, null},
                {"RTCCSTARTEDLIGHT", DataChannelAction.STARTED_LIGHT, null},
                {"RTCCOCR{\"agent\":\"3\"}", DataChannelAction.OCR, "{\"agent\":\"3\"}"},
                {"RTCCOCRSUCCESS", DataChannelAction.OCR_SUCCESS, null},
                {"RTCCOCRERROR", DataChannelAction.OCR_ERROR, null},
                {"RTCCNOTHING", null, null},
                {"XXXXPTR00100020", null, null},
        };
        for (Object[] row : rows) {
            // A new wrapper per row, so a payload left by one row cannot pass for the next row's.
            DataChannelAction.Wrapper wrapper = new DataChannelAction.Wrapper();
            // The wire form is the assertion message, so a failure names its row.
            assertEquals((String) row[0], row[1], DataChannelAction.valueOf(((String) row[0]).getBytes(), wrapper));
            assertEquals((String) row[0], row[2], wrapper.extra);
        }
    }
}
