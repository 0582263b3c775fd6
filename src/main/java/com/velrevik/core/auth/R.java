package com.velrevik.core.auth;

public final class R { private R() {} }
