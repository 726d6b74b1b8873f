/*
 * Keeps a list of watering tasks built from enabled programs and decides from them whether
 * watering is due now and when it is next due. produceTasks rebuilds the list, runs check, then
 * arms a one-shot timer on a single-thread executor. The timer fires at the earliest next start
 * time, checks again and re-arms itself. check runs at most once per second. When a task is inside
 * its time window, check caches a CurrentWateringSchedule and posts a reload event on the
 * EventBus. Callers read that cache through getCurrentWateringSchedule or getWateringSchedule,
 * which drop it once its status is no longer watering.
 */
package com.teldevio.home.utils;

import androidx.annotation.Nullable;

import com.teldevio.home.spriteData.CurrentDeviceGroup;
import com.teldevio.home.spriteData.CurrentWateringSchedule;
import com.teldevio.home.spriteData.DateTime;
import com.teldevio.home.spriteData.MessageEvent;
import com.teldevio.home.spriteData.Program;
import com.teldevio.home.spriteData.Schedule;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;

/**
 * Process-wide singleton that keeps the watering tasks, re-checks them at the next start time, and
 * caches the schedule currently watering. The tasks list is copy-on-write, since check() also
 * runs on the executor thread.
 */
public final class WateringTaskManager {
    private static final WateringTaskManager instance = new WateringTaskManager();

    private final List<WateringTask> tasks = new CopyOnWriteArrayList<>();

    /**
     * Executor of the pending one-shot timer, or null when none is armed. startMonitoring replaces
     * it and stopMonitoring shuts it down.
     */
    private ScheduledExecutorService executorService;

    /**
     * Cached result of the last positive isWateringNow(). It is set by
     * produceCurrentWateringSchedule and cleared when no task is active or when its status stops
     * being watering.
     */
    private CurrentWateringSchedule currentSchedule = null;

    private final Calendar anyCalendar = Calendar.getInstance();

    public static WateringTaskManager getInstance() {
        return instance;
    }

    private WateringTaskManager() {
        // private.
    }

    /**
     * Time of the last check that actually ran; check skips calls within 1000 ms of it.
     * produceTasks resets it to null so the first check after a rebuild always runs.
     */
    private Date lastChecked;

    /**
     * Rebuilds everything from scratch. It clears the cache, the throttle and the list, and stops
     * the timer before reading programs, so a device group that is missing or not BLE leaves no
     * tasks and no timer. Disabled programs are skipped. check runs before startMonitoring so a
     * watering already under way is reported at once.
     */
    public void produceTasks() {
        lastChecked = null;
        currentSchedule = null;
        tasks.clear();

        // reset
        stopMonitoring();

        CurrentDeviceGroup masterDevice = CurrentDeviceGroup.getCurrent();
        if (masterDevice == null || !masterDevice.isBle()) {
            return;
        }

        for (Program p : Program.get()) {
            if (!p.enabled) {
                continue;
            }

            WateringTask task = p.getWateringTask();
            addTask(task);
        }

        check();
        startMonitoring();
    }

    public void addTask(WateringTask task) {
        tasks.add(task);
    }

    /**
     * Removes every task with this id, not just the first one.
     */
    public void removeTask(long id) {
        tasks.removeIf(task -> task.id == id);
    }

    public void removeAllTasks() {
        tasks.clear();
    }

    /**
     * Returns a copy, so callers can't change the manager's list through it.
     */
    public List<WateringTask> getAllTasks() {
        return new ArrayList<>(tasks);
    }

    // 开始监控，在下一次浇水时间检查
    public void startMonitoring() {
        // Stopping first keeps at most one timer armed.
        stopMonitoring();

        Date nextTime = getNextWateringTimeOfAllTasks();
        if (nextTime == null) {
            return;
        }

        long currentTime = new Date().getTime();
        long delay = nextTime.getTime() - currentTime;

        // A next time that has already been reached gets an immediate check, and no executor is
        // created.
        if (delay <= 0) {
            check();
            return;
        }

        // A fresh single-thread executor is made for each arming. The scheduled task calls
        // startMonitoring itself, so each run finds the following start time and arms the next
        // timer.
        executorService = Executors.newSingleThreadScheduledExecutor();
        executorService.schedule(() -> {
            check();
            // 检查完成后立即开始下一轮监控
            startMonitoring();
        }, delay, TimeUnit.MILLISECONDS);
    }

    // 停止监控
    public void stopMonitoring() {
        if (executorService != null) {
            executorService.shutdownNow();
            executorService = null;
        }
    }

    /**
     * Multiplies the current time in ms by 1000, adds a random 0–999 and narrows the long to int,
     * which keeps only its low 32 bits.
     */
    public int generateTaskID() {
        long timeStamp = System.currentTimeMillis();
        Random random = new Random();
        int randomComponent = random.nextInt(1000);
        return (int)(timeStamp * 1000L + randomComponent);
    }

    public void check () {
        Date now = new Date();
        // Throttle: a call within one second of the last run returns without doing anything. For
        // example, calls at 10.000 s and 10.800 s run only once.
        if (lastChecked != null && now.getTime() - lastChecked.getTime() <= 1000) {
            return;
        }

        lastChecked = now;

        // isWateringNow() also refreshes or clears the cached schedule as a side effect.
        boolean currentWatering = isWateringNow();

        if (currentWatering) {
            EventBus.getDefault().post(new MessageEvent("homeWithBleNeedReloadView"));
        }
    }

    /**
     * Finds the task by id and returns its next start after now. It returns null when the id is
     * unknown or no start exists.
     */
    public Date getNextWateringTime(long taskId) {
        WateringTask task = tasks.stream().filter(wateringTask -> wateringTask.id == taskId).findFirst().orElse(null);
        if (task == null) {
            return null;
        }

        Date currentDate = new Date();

        // A one-off task has a single candidate: startDate at startTime's hour, minute and second.
        // It gives null when startDate falls in the delay range or that moment has already passed.
        if (task.repeatType.type == RepeatType.Type.ONCE) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(task.startDate);
            calendar.set(Calendar.HOUR_OF_DAY, task.startTime.get(Calendar.HOUR_OF_DAY));
            calendar.set(Calendar.MINUTE, task.startTime.get(Calendar.MINUTE));
            calendar.set(Calendar.SECOND, task.startTime.get(Calendar.SECOND));
            calendar.set(Calendar.MILLISECOND, 0);
            if (isInDelay(task.startDate, task)) {
                return null;
            }
            return currentDate.before(calendar.getTime()) ? calendar.getTime() : null;
        }

        // The 180 days are counted from the day before today, or from startDate when it is later,
        // so a task with no future match in that window gives null.
        long offsetDays = Math.max(0L, (currentDate.getTime() - task.startDate.getTime()) / (1000L * 60 * 60 * 24) - 1);
        // Example: a startDate 10 days ago gives offsetDays 9, so days 9 to 188 after startDate
        // are tested in order, and the first match later than now is returned.
        for (int i = (int) offsetDays; i < offsetDays + 180; ++i) {
            Calendar testCalendar = Calendar.getInstance();
            testCalendar.setTime(task.startDate);
            testCalendar.add(Calendar.DAY_OF_YEAR, i);
            Date testDate = testCalendar.getTime();

            if (isInDelay(testDate, task)) {
                continue;
            }

            int month = testCalendar.get(Calendar.MONTH);
            // allowedMonths holds 1-based months (January is 1), hence month + 1 against
            // Calendar's 0-based MONTH.
            if (!task.allowedMonths.contains(month + 1)) {
                continue;
            }

            int dayOfWeek = testCalendar.get(Calendar.DAY_OF_WEEK);
            // Whole days since startDate, used by INTERVAL: with interval 3, days 0, 3, 6 and so
            // on match. An interval of 0 makes the modulo throw ArithmeticException.
            int daysDifference = (int) ((testDate.getTime() - task.startDate.getTime()) / (1000 * 60 * 60 * 24));

            boolean matches;
            switch (task.repeatType.type) {
                case INTERVAL:
                    matches = (daysDifference % task.repeatType.interval) == 0;
                    break;
                case WEEKLY:
                    // weekdays holds Calendar.DAY_OF_WEEK values, from Sunday 1 to Saturday 7.
                    matches = task.repeatType.weekdays.contains(dayOfWeek);
                    break;
                case EVEN_OR_ODD_DAY:
                    // evenDays true matches even day-of-month numbers and false matches odd ones,
                    // so the 31st and the following 1st both match odd.
                    matches = (testCalendar.get(Calendar.DAY_OF_MONTH) % 2 == 0) == task.repeatType.evenDays;
                    break;
                default:
                    matches = false;
                    break;
            }

            if (!matches) {
                continue;
            }

            Calendar wateringCalendar = Calendar.getInstance();
            wateringCalendar.setTime(testDate);
            wateringCalendar.set(Calendar.HOUR_OF_DAY, task.startTime.get(Calendar.HOUR_OF_DAY));
            wateringCalendar.set(Calendar.MINUTE, task.startTime.get(Calendar.MINUTE));
            wateringCalendar.set(Calendar.SECOND, 0);

            // A matching day whose start time has already passed is skipped, and the loop moves on
            // to later days.
            if (wateringCalendar.getTime().after(currentDate)) {
                return wateringCalendar.getTime();
            }
        }

        return null;
    }

    /**
     * All tasks next watering time.
     * @return Earliest date.
     */
    public Date getNextWateringTimeOfAllTasks() {
        // Asks getNextWateringTime for each task and keeps the earliest non-null date. The result
        // is null when the list is empty or no task has a next time.
        Date next = null;
        for (WateringTask task : tasks) {
            Date nextWatering = getNextWateringTime(task.id);

            if (nextWatering != null) {
                if (next == null || nextWatering.before(next)) {
                    next = nextWatering;
                }
            }
        }
        return next;
    }

    /**
     * The first active task wins and its schedule is cached; later tasks are not tested. With no
     * active task the cache is cleared.
     */
    public boolean isWateringNow() {
        for (WateringTask task : tasks) {
            boolean isCurrentTask = isWateringNow(task);
            if (isCurrentTask) {
                produceCurrentWateringSchedule(task);
                return true;
            }
        }
        cleanCurrentWateringSchedule();
        return false;
    }

    /**
     * A task is active when today passes its repeat rule, its month filter and its delay range,
     * and the current time lies strictly between today's start and end times.
     */
    public boolean isWateringNow(WateringTask task) {
        Date currentDate = new Date();

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(currentDate);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        Calendar startCalendar = Calendar.getInstance();
        startCalendar.setTime(task.startDate);
        startCalendar.set(Calendar.HOUR_OF_DAY, 0);
        startCalendar.set(Calendar.MINUTE, 0);
        startCalendar.set(Calendar.SECOND, 0);
        startCalendar.set(Calendar.MILLISECOND, 0);

        // Measured from today's midnight to startDate's midnight. A start
        // later than today gives a negative value and is never active.
        long daysDiff = (calendar.getTimeInMillis() - startCalendar.getTimeInMillis()) / (1000 * 60 * 60 * 24);

        if (daysDiff < 0) {
            return false;
        }

        boolean shouldRun = false;

        switch (task.repeatType.type) {
            case ONCE:
                // ONCE runs only on its start day itself.
                shouldRun = (daysDiff == 0);
                break;
            case INTERVAL:
                shouldRun = (daysDiff % task.repeatType.interval == 0);
                break;
            case WEEKLY:
                int currentDayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
                shouldRun = task.repeatType.weekdays != null && task.repeatType.weekdays.contains(currentDayOfWeek);
                break;
            case EVEN_OR_ODD_DAY:
                shouldRun = (calendar.get(Calendar.DAY_OF_MONTH) % 2 == 0) == task.repeatType.evenDays;
                break;
        }

        int currentMonth = calendar.get(Calendar.MONTH) + 1;
        if (!task.allowedMonths.contains(currentMonth)) {
            return false;
        }

        // The delay range is tested on today's midnight, so a day inside delayStart..delayEnd is
        // skipped as a whole.
        if (isInDelay(calendar.getTime(), task)) {
            return false;
        }

        if (!shouldRun) {
            return false;
        }

        Calendar startTimeCal = (Calendar) calendar.clone();
        startTimeCal.set(Calendar.HOUR_OF_DAY, task.startTime.get(Calendar.HOUR_OF_DAY));
        startTimeCal.set(Calendar.MINUTE, task.startTime.get(Calendar.MINUTE));
        startTimeCal.set(Calendar.SECOND, task.startTime.get(Calendar.SECOND));
        startTimeCal.set(Calendar.MILLISECOND, 0);

        Calendar endTimeCal = (Calendar) calendar.clone();
        endTimeCal.set(Calendar.HOUR_OF_DAY, task.endTime.get(Calendar.HOUR_OF_DAY));
        endTimeCal.set(Calendar.MINUTE, task.endTime.get(Calendar.MINUTE));
        endTimeCal.set(Calendar.SECOND, task.endTime.get(Calendar.SECOND));
        endTimeCal.set(Calendar.MILLISECOND, 0);

        // An end earlier than the start means the window crosses midnight. For example, start
        // 22:00 with end 02:00 becomes 22:00 today to 02:00 tomorrow.
        if (endTimeCal.before(startTimeCal)) {
            endTimeCal.add(Calendar.DATE, 1);
        }

        if (currentDate.after(startTimeCal.getTime()) && currentDate.before(endTimeCal.getTime())) {

            CurrentDeviceGroup masterDevice = CurrentDeviceGroup.getCurrent();
            if (masterDevice != null) {
                DateTime lastWatering = masterDevice.last_run();
                // If the device reports a last run later than today's start time, the task is
                // reported inactive. A last run whose utc equals Date(0) skips this test.
                if (!lastWatering.utc.equals(new Date(0L)) && lastWatering.combine().after(startTimeCal.getTime())) {
                    return false;
                }
            }

            return true;
        }

        return false;
    }

    /**
     * Builds the cached schedule for the active task. The id comes from generateTaskID and reason
     * is the task id. start_time is now converted to UTC, and end_time is today's end time
     * converted the same way, moved to the next day when the window crosses midnight. The local
     * fields hold today's midnight and today's start and end times.
     */
    private void produceCurrentWateringSchedule (WateringTask task) {
        Date now = new Date();

        Calendar startOfDay = Calendar.getInstance();
        startOfDay.setTime(now);
        startOfDay.set(Calendar.HOUR_OF_DAY, 0);
        startOfDay.set(Calendar.MINUTE, 0);
        startOfDay.set(Calendar.SECOND, 0);
        startOfDay.set(Calendar.MILLISECOND, 0);

        CurrentWateringSchedule schedule = new CurrentWateringSchedule();
        schedule.id = generateTaskID();
        schedule.reason = task.id;
        schedule.start_time = DateTimeUtil.toUtcDate(now);

        Calendar startTimeCal = (Calendar) startOfDay.clone();
        startTimeCal.set(Calendar.HOUR_OF_DAY, task.startTime.get(Calendar.HOUR_OF_DAY));
        startTimeCal.set(Calendar.MINUTE, task.startTime.get(Calendar.MINUTE));
        startTimeCal.set(Calendar.SECOND, task.startTime.get(Calendar.SECOND));
        startTimeCal.set(Calendar.MILLISECOND, 0);

        Calendar endTimeCal = (Calendar) startOfDay.clone();
        endTimeCal.set(Calendar.HOUR_OF_DAY, task.endTime.get(Calendar.HOUR_OF_DAY));
        endTimeCal.set(Calendar.MINUTE, task.endTime.get(Calendar.MINUTE));
        endTimeCal.set(Calendar.SECOND, task.endTime.get(Calendar.SECOND));
        endTimeCal.set(Calendar.MILLISECOND, 0);

        if (endTimeCal.before(startTimeCal)) {
            endTimeCal.add(Calendar.DATE, 1);
        }

        schedule.local_date = startOfDay.getTime();
        schedule.local_start_time = startTimeCal.getTime();
        schedule.local_end_time = endTimeCal.getTime();

        schedule.end_time = DateTimeUtil.toUtcDate(endTimeCal.getTime());
        schedule.source = task.source;

        currentSchedule = schedule;
    }

    /**
     * Returns true when the day of date lies within delayStart..delayEnd, with both ends
     * inclusive. A task without the delay flag or with a missing bound is never delayed.
     */
    public boolean isInDelay(Date date, WateringTask task) {
        // Manual watering ignore delay.
        if (task.source == Schedule.ScheduleType.MANUAL) {
            return false;
        }

        if (!task.isDelay || task.delayStart == null || task.delayEnd == null) {
            return false;
        }

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);

        Date dateWithoutTime = calendar.getTime();
        return !dateWithoutTime.before(task.delayStart) && !dateWithoutTime.after(task.delayEnd);
    }

    // Clean watering schedule.
    public void cleanCurrentWateringSchedule() {
        currentSchedule = null;
    }

    @Nullable
    public CurrentWateringSchedule getCurrentWateringSchedule() {
        // A cached schedule whose time status is anything but WATERING is dropped here, so a
        // finished window reads as null.
        if (currentSchedule == null ||
                currentSchedule.getTimeStatus() != Schedule.ScheduleTimeStatus.WATERING
        ) {
            currentSchedule = null;
            return null;
        }
        return currentSchedule;
    }

    @Nullable
    public Schedule getWateringSchedule() {
        CurrentWateringSchedule current = getCurrentWateringSchedule();
        if (current == null) {
            return null;
        }

        // Copies the cached schedule's fields into a plain Schedule; the id made by generateTaskID
        // is not carried over.
        Schedule schedule = new Schedule();
        schedule.reason = current.reason;
        schedule.start_time = current.start_time;
        schedule.end_time = current.end_time;
        schedule.local_date = current.local_date;
        schedule.local_start_time = current.local_start_time;
        schedule.local_end_time = current.local_end_time;
        schedule.source = current.source;
        return schedule;
    }

    /**
     * Repeat rule of a task. Only the field that belongs to type is meaningful, and each factory
     * sets just that one.
     */
    public static class RepeatType {
        public enum Type {
            ONCE,
            INTERVAL,
            WEEKLY,
            EVEN_OR_ODD_DAY
        }

        public Type type;
        public int interval;
        public List<Integer> weekdays;
        public boolean evenDays;

        public static RepeatType once() {
            RepeatType rt = new RepeatType();
            rt.type = Type.ONCE;
            return rt;
        }

        public static RepeatType intervalDay(int days) {
            RepeatType rt = new RepeatType();
            rt.type = Type.INTERVAL;
            rt.interval = days;
            return rt;
        }

        public static RepeatType evenOrOddDay(boolean evenDays) {
            RepeatType rt = new RepeatType();
            rt.type = Type.EVEN_OR_ODD_DAY;
            rt.evenDays = evenDays;
            return rt;
        }

        public static RepeatType weekly(List<Integer> weekdays) {
            RepeatType rt = new RepeatType();
            rt.type = Type.WEEKLY;
            rt.weekdays = weekdays;
            return rt;
        }
    }

    /**
     * One task as used by the checks above. startDate anchors the day counting, and startTime and
     * endTime give only hour, minute and second. delayStart..delayEnd is an inclusive range of
     * skipped days, except when source is MANUAL.
     */
    public static class WateringTask {
        public long id;
        public Date startDate;

        public Calendar startTime;
        public Calendar endTime;
        public RepeatType repeatType;
        public List<Integer> allowedMonths;
        public Schedule.ScheduleType source;

        public boolean isDelay;
        public Date delayStart;
        public Date delayEnd;
    }
}
