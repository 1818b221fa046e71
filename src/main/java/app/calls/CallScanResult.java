package app.calls;

import java.util.ArrayList;

public final class CallScanResult {
    /**
     * Strings start empty, not null. recent is final, so callers clear or refill the same list.
     */
    public String topFolder = "";
    public boolean isGoogleDialer;
    public String dialerPackage = "";
    public final ArrayList<String> recent = new ArrayList<>();
    public int recordingCount;
    public boolean canReadRecordings;
}
