/*
 * Checked exception pairing a final status code with a message or cause. The code is fixed at
 * construction and read back through getFinalStatus.
 */
package polaris.downloader.download;

 class StopRequestException extends Exception {
    private static final long serialVersionUID = 4872248665642045357L;
    private final int mFinalStatus;

    public StopRequestException(int mFinalStatus, String message) {
        super(message);
        this.mFinalStatus = mFinalStatus;
    }

    public StopRequestException(int mFinalStatus, Throwable throwable) {
        super(throwable);
        this.mFinalStatus = mFinalStatus;
    }

    public StopRequestException(int mFinalStatus, String message, Throwable throwable) {
        super(message, throwable);
        this.mFinalStatus = mFinalStatus;
    }

    public int getFinalStatus() {
        return this.mFinalStatus;
    }

    /**
     * Always throws. Statuses 400 to 599 pass through, 300 to 399 become 493, and all others
     * become 494; for example, 404 stays 404 and 200 gives 494.
     */
    public static StopRequestException throwForResponse(int status, String message) throws StopRequestException {
        message = "Unhandled HTTP response: " + status + " " + message;
        if (status >= 400 && status < 600) {
            throw new StopRequestException(status, message);
        }
        if (status >= 300 && status < 400) {
            throw new StopRequestException(493, message);
        }
        throw new StopRequestException(494, message);
    }
}
