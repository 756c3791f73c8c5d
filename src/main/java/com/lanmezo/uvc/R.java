package com.lanmezo.uvc;

public final class R {
}
