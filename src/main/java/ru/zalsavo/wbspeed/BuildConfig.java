package ru.zalsavo.wbspeed;

public final class BuildConfig {
 public static final String APPLICATION_ID = "ru.zalsavo.wbspeed";
 public static final String BUILD_TYPE = "debug";
 public static final String OWNER_PUBLIC_KEY = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAqfXko7qZg5NOKGXbGH20UCjsAKhUJkc5UgcC41lDnAu9ixnzsDiPlWOoWgV5A7mcdwfn5o/V3p1a0kTvVMqec59w5T0aTnPo3s43nss0kd+u8oQAoZDvEhm5Vb/1/vIpEILHcRQrjW1fvU2MZwXRNSzzRCRz8j7El8tP7tz3sf5PqNu29UsEb4KUt6lYWQ/+LP635+BazPlnIIbslOSPzBhSiO5v6vslBp0SKPNZTvYLq6OLVce6tHaJU0FiaQKdXBLFddE5pBD0DJGYjidm/PocXNhtzT2Pa1BKD4+v6sgF5uitalERk9hxq6yR4/euPEDbgU2ISDO+9CMRpcuHhQIDAQAB";
 public static final int VERSION_CODE = 21;
 public static final String VERSION_NAME = "XT 3.0";
 public static final boolean DEBUG = Boolean.parseBoolean("true");
}
