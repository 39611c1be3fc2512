/*
 * A task entry among the events, adding assignedTech and its id, a category name, a duration, a
 * private flag, a type and an optional planning window to the Event fields. The planning start and
 * end are not constructor arguments and are set later through their setters. getPlanningText and
 * getPlanningAndDuration turn that window into localized text, and the second method also builds a
 * styled Spanned that shows the planned duration.
 */
package gal.tic.gapp.elementos;

import android.text.Spanned;

import androidx.annotation.Nullable;

import app.callback.RuntimeTypeMarker;
import app.cyravia.helper.DurationFormatter;

import androidx.core.text.HtmlCompat;

import kotlin.Pair;

import org.threeten.bp.LocalDateTime;
import org.threeten.bp.ZoneId;
import org.threeten.bp.format.DateTimeFormatter;
import org.threeten.bp.format.FormatStyle;
import org.threeten.bp.temporal.ChronoUnit;

import java.util.Locale;

@RuntimeTypeMarker
public class Task extends Event {

    private String assignedTech;
    private String taskCategory;
    private LocalDateTime planningEnd;
    private LocalDateTime planningStart;
    /**
     * Kept apart from the planning window; getPlanningAndDuration works out its duration from the
     * window and does not read this field.
     */
    private int duration;
    /**
     * isPrivate treats only the value 1 as private, while getPrivateFlag returns the raw int.
     */
    private int privateFlag;
    private int taskType;
    private int techId;

    public Task(
            LocalDateTime date,
            String creator,
            String assignedTech,
            int duration,
            Spanned content,
            int isPrivate,
            int taskType,
            int id,
            String taskCategory,
            int userId,
            int assignedTechId
    ) {
        this.creator = creator;
        this.date = date;
        this.assignedTech = assignedTech;
        this.description = content;
        this.eventId = id;
        this.userId = userId;
        this.taskCategory = taskCategory;
        this.duration = duration;
        this.privateFlag = isPrivate;
        this.taskType = taskType;
        this.techId = assignedTechId;
    }

    public String getTaskCategory() {
        return taskCategory;
    }

    public int getTaskType() {
        return taskType;
    }

    public int getTechId() {
        return techId;
    }

    public boolean isPrivate() {
        return privateFlag == 1;
    }

    public String getAssignedTech() {
        return assignedTech;
    }

    public int getDuration() {
        return duration;
    }

    /**
     * Both planningStart and planningEnd must be set before this is called, because each one is
     * dereferenced directly. The text holds the start date in medium localized form, then the
     * start time and the end time in the locale's short form; a window from 09:00 to 10:30 is
     * paired with a duration built from 5400 seconds.
     */
    public Pair<String, Spanned> getPlanningAndDuration() {
        // Only the start date is printed, so when the window crosses midnight the end shows just
        // its time.
        String planningText = this.planningStart.toLocalDate()
                .format(
                        DateTimeFormatter
                                .ofLocalizedDate(FormatStyle.MEDIUM)
                                .withLocale(Locale.getDefault())
                                .withZone(ZoneId.systemDefault())
                ) + " | " +
                planningStart.toLocalTime()
                        .format(
                                DateTimeFormatter
                                        .ofLocalizedTime(FormatStyle.SHORT)
                                        .withLocale(Locale.getDefault())
                                        .withZone(ZoneId.systemDefault())
                        )
                + " \u279C " +
                planningEnd.toLocalTime()
                        .format(
                                DateTimeFormatter
                                        .ofLocalizedTime(FormatStyle.SHORT)
                                        .withLocale(Locale.getDefault())
                                        .withZone(ZoneId.systemDefault())
                        );

        // planned duration in seconds
        String planningduration = DurationFormatter
                .formatDuration((int) planningStart.until(planningEnd, ChronoUnit.SECONDS));
        // The leading &nbsp; and the trailing space pad the duration inside the coloured span.
        Spanned formattedDuration = (HtmlCompat.fromHtml("<span style=\"background-color:#505255; color:#FFF3DC\">&nbsp;" +
                        planningduration + " </span>",
                HtmlCompat.FROM_HTML_MODE_LEGACY)
        );
        // The seconds passed to DurationFormatter are cast to int from the long that until
        // returns; the value is negative when the end comes before the start.
        return new Pair<>(planningText, formattedDuration);
    }

    public int getPrivateFlag() {
        return privateFlag;
    }

    @Nullable
    public LocalDateTime getPlanningEnd() {
        return planningEnd;
    }

    public void setAssignedTech(String assignedTech) {
        this.assignedTech = assignedTech;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public void setPrivateFlag(int isPrivate) {
        this.privateFlag = isPrivate;
    }

    /**
     * Accepts null, like setPlanningStart, but both text methods need both ends of the window to
     * be set.
     */
    public void setPlanningEnd(@Nullable LocalDateTime planningEnd) {
        this.planningEnd = planningEnd;
    }

    public void setPlanningStart(@Nullable LocalDateTime planningStart) {
        this.planningStart = planningStart;
    }

    public void setTaskCategory(String taskCategory) {
        this.taskCategory = taskCategory;
    }

    public void setTaskType(int taskType) {
        this.taskType = taskType;
    }

    public void setTechId(int techId) {
        this.techId = techId;
    }

    /**
     * Builds the same text as the first value of getPlanningAndDuration, using the same
     * formatters, so any change to the format must be made in both methods.
     */
    public String getPlanningText() {
        String planninStartDate = this.planningStart.toLocalDate()
                .format(
                        DateTimeFormatter
                                .ofLocalizedDate(FormatStyle.MEDIUM)
                                .withLocale(Locale.getDefault())
                                .withZone(ZoneId.systemDefault())
                );
        String planningStartTime = planningStart.toLocalTime()
                .format(
                        DateTimeFormatter
                                .ofLocalizedTime(FormatStyle.SHORT)
                                .withLocale(Locale.getDefault())
                                .withZone(ZoneId.systemDefault())
                );
        String planningEndTime = planningEnd.toLocalTime()
                .format(
                        DateTimeFormatter
                                .ofLocalizedTime(FormatStyle.SHORT)
                                .withLocale(Locale.getDefault())
                                .withZone(ZoneId.systemDefault())
                );
        return planninStartDate + " | " + planningStartTime + " \u279C " + planningEndTime;
    }

    @Nullable
    public LocalDateTime getPlanningStart() {
        return planningStart;
    }
}
