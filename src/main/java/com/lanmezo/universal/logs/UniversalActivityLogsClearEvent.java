/*
 * Event posted after all logs are cleared; it carries no data.
 */
package com.lanmezo.universal.logs;

import net.midanex.sdk.event.Event;

public class UniversalActivityLogsClearEvent extends Event {
}
