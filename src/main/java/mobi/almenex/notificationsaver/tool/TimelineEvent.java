/*
 * Mutable holder for one Timeline row. parseTimelineEvent fills it from a cursor, and
 * addTimelineEvent and the timeline list read it. Fields left unset stay null, and the boxed date
 * unboxes when it is passed to a long parameter, so it must be set before that use.
 */
package mobi.almenex.notificationsaver.tool;

public class TimelineEvent {
    private String mAppLable;
    private String mEventDetail;
    private String mEventExtra;
    private String mEventId;
    /**
     * Filled only when a row is parsed. addTimelineEvent does not write it, because the table
     * assigns the id itself.
     */
    private Integer mId;
    private String mMemo;
    private Long mOccurredDate;
    private String mPackageName;

    public String getAppLable() {
        return mAppLable;
    }

    public String getEventDetail() {
        return mEventDetail;
    }

    public String getEventExtra() {
        return mEventExtra;
    }

    public String getEventId() {
        return mEventId;
    }

    public Integer getId() {
        return mId;
    }

    public String getMemo() {
        return mMemo;
    }

    public Long getOccurredDate() {
        return mOccurredDate;
    }

    public String getPackageName() {
        return mPackageName;
    }

    public void setAppLable(String appLable) {
        mAppLable = appLable;
    }

    public void setEventDetail(String eventDetail) {
        mEventDetail = eventDetail;
    }

    public void setEventExtra(String eventExtra) {
        mEventExtra = eventExtra;
    }

    public void setEventId(String eventId) {
        mEventId = eventId;
    }

    public void setId(Integer id) {
        mId = id;
    }

    public void setMemo(String memo) {
        mMemo = memo;
    }

    public void setOccurredDate(Long occurredDate) {
        mOccurredDate = occurredDate;
    }

    public void setPackageName(String packageName) {
        mPackageName = packageName;
    }
}
