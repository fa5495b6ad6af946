// Stand-in for Minecraft's ReportedException: the game is the host and is not rebuilt here; only the members this mod calls.
package net.minecraft;

public class ReportedException extends RuntimeException {
    public ReportedException(CrashReport report) {
        super(report.getTitle(), report.getException());
    }
}
