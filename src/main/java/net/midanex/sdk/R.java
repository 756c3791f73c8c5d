package net.midanex.sdk;

public final class R {
}
