package com.lanmezo.universal.agent.event;

import net.midanex.sdk.event.Event;

/**
 * Posted once the agent's credentials and state have been dropped.
 */
public class UniversalAgentUnregistrationEvent extends Event {
}
