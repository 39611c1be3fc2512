/*
 * A solution entry among the events, adding an approval status, the approving user's name and id,
 * the approval date and a category name to the Event fields that its constructor sets. isApproved,
 * isRefused and isPending all read the status int.
 */
package gal.tic.gapp.elementos;

import android.text.Spanned;

import app.callback.RuntimeTypeMarker;

import org.threeten.bp.LocalDateTime;

@RuntimeTypeMarker
public class Solution extends Event {

    private LocalDateTime approvalDate;
    private String approvalUser;
    private int approvalUserId;
    private int status;
    private String category;

    public Solution(
            LocalDateTime date,
            String creator,
            Spanned content,
            int status,
            int id,
            LocalDateTime approvalDate,
            String approvalUser,
            int approvalUserId,
            String category,
            int userId
    ) {
        this.creator = creator;
        this.date = date;
        this.description = content;
        this.eventId = id;
        this.userId = userId;
        this.category = category;
        this.approvalDate = approvalDate;
        this.approvalUser = approvalUser;
        this.approvalUserId = approvalUserId;
        this.status = status;
    }

    public String getCategory() {
        return category;
    }

    public LocalDateTime getApprovalDate() {

        return approvalDate;
    }

    public int getStatus() {
        return status;
    }

    /**
     * Changes only the status; the approval date, user and user id keep their constructor values,
     * so isApproved can become true while approvalDate stays as it was.
     */
    public void setStatus(int status) {
        this.status = status;
    }

    public String getApprovalUser() {
        return approvalUser;
    }

    public int getApprovalUserId() {
        return approvalUserId;
    }

    /**
     * Status 3 is approved, 4 is refused and 2 is pending; any other value satisfies none of the
     * three checks.
     */
    public boolean isApproved() {
        return status == 3;
    }

    public boolean isRefused() {
        return status == 4;
    }

    public boolean isPending() {
        return status == 2;
    }
}
