/*
 * Stand-in for the device's Health Connect service (android.health.connect.HealthConnectManager, SDK 34
 * and later), which Robolectric does not have. The real connect-client library talks to it unchanged:
 * Services makes "healthconnect" a known system service, so getSystemService returns a
 * HealthConnectManager, and Manager answers the four calls that the app's jobs make from the records
 * stored in memory. Granted permissions stay with Android's own permission state.
 */
package stubs;

import android.content.Context;
import android.health.connect.*;
import android.health.connect.aidl.IHealthConnectService;
import android.health.connect.datatypes.*;
import android.health.connect.datatypes.Record;
import android.os.IBinder;
import android.os.OutcomeReceiver;
import android.os.ServiceManager;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.Period;
import java.util.*;
import java.util.concurrent.Executor;
import java.util.function.Predicate;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.util.ReflectionHelpers;

public class HealthConnectStandIn {

    /** Registers the service binder the first time that "healthconnect" is looked up. */
    @Implements(value = ServiceManager.class, isInAndroidSdk = false)
    public static class Services extends ShadowServiceManager {
        @Implementation
        protected static IBinder getService(String name) {
            if (Context.HEALTHCONNECT_SERVICE.equals(name) && !binderServices.containsKey(name)) {
                addBinderService(name, IHealthConnectService.class,
                        ReflectionHelpers.createNullProxy(IHealthConnectService.class));
            }
            return ShadowServiceManager.getService(name);
        }
    }

    @Implements(value = HealthConnectManager.class, minSdk = 34, isInAndroidSdk = false)
    public static class Manager {
        private static final List<Record> kept = new ArrayList<>();
        private static Object owner;

        /** The records of the running application; a new application starts with none. */
        private static List<Record> stored() {
            if (owner != RuntimeEnvironment.getApplication()) {
                kept.clear();
                owner = RuntimeEnvironment.getApplication();
            }
            return kept;
        }

        @Implementation
        protected void insertRecords(List<Record> records, Executor executor,
                OutcomeReceiver<InsertRecordsResponse, HealthConnectException> callback) {
            for (Record r : records) r.getMetadata().setId(UUID.randomUUID().toString());
            synchronized (kept) { stored().addAll(records); }
            executor.execute(() -> callback.onResult(new InsertRecordsResponse(records)));
        }

        /** Records of the type whose start (or time) lies in the range, oldest first, a page at a time. */
        @Implementation
        protected <T extends Record> void readRecords(ReadRecordsRequest<T> request, Executor executor,
                OutcomeReceiver<ReadRecordsResponse<T>, HealthConnectException> callback) {
            // Only filter-based requests are handled here; a read by record ids fails this cast,
            // while the real manager answers it.
            ReadRecordsRequestUsingFilters<T> filters = (ReadRecordsRequestUsingFilters<T>) request;
            Predicate<Instant> inRange = within(filters.getTimeRangeFilter());
            List<T> found = new ArrayList<>();
            synchronized (kept) {
                for (Record r : stored()) {
                    if (request.getRecordType().isInstance(r) && inRange.test(start(r))) {
                        found.add(request.getRecordType().cast(r));
                    }
                }
            }
            // Always oldest first: the request's ascending flag and data-origin filter are not
            // applied here, unlike the real manager, and the page token is a plain list index.
            found.sort(Comparator.comparing(HealthConnectStandIn::start));
            int from = (int) Math.max(filters.getPageToken(), 0);
            int to = Math.min(found.size(), from + filters.getPageSize());
            long next = to < found.size() ? to : -1;
            List<T> page = new ArrayList<>(found.subList(Math.min(from, to), to));
            executor.execute(() -> callback.onResult(new ReadRecordsResponse<>(page, next)));
        }

        @Implementation
        protected <T> void aggregate(AggregateRecordsRequest<T> request, Executor executor,
                OutcomeReceiver<AggregateRecordsResponse<T>, HealthConnectException> callback) {
            Map<Integer, AggregateResult<?>> results =
                    results(request.getAggregationTypes(), within(request.getTimeRangeFilter()));
            executor.execute(() -> callback.onResult(new AggregateRecordsResponse<>(results)));
        }

        /** One bucket per period from the start of the local range up to its end. */
        @Implementation
        protected <T> void aggregateGroupByPeriod(AggregateRecordsRequest<T> request, Period period,
                Executor executor,
                OutcomeReceiver<List<AggregateRecordsGroupedByPeriodResponse<T>>, HealthConnectException> callback) {
            LocalTimeRangeFilter range = (LocalTimeRangeFilter) request.getTimeRangeFilter();
            List<AggregateRecordsGroupedByPeriodResponse<T>> buckets = new ArrayList<>();
            for (LocalDateTime from = range.getStartTime(); from.isBefore(range.getEndTime()); from = from.plus(period)) {
                LocalDateTime to = from.plus(period).isBefore(range.getEndTime()) ? from.plus(period) : range.getEndTime();
                LocalTimeRangeFilter bucket = new LocalTimeRangeFilter.Builder().setStartTime(from).setEndTime(to).build();
                buckets.add(new AggregateRecordsGroupedByPeriodResponse<>(from, to,
                        results(request.getAggregationTypes(), within(bucket))));
            }
            executor.execute(() -> callback.onResult(buckets));
        }

        /** Steps total and heart rate average, minimum and maximum; a metric without data is left out. */
        private static Map<Integer, AggregateResult<?>> results(Iterable<? extends AggregationType<?>> types,
                Predicate<Instant> inRange) {
            long steps = 0;
            boolean anySteps = false;
            LongSummaryStatistics bpm = new LongSummaryStatistics();
            synchronized (kept) {
                for (Record r : stored()) {
                    if (r instanceof StepsRecord && inRange.test(start(r))) {
                        steps += ((StepsRecord) r).getCount();
                        anySteps = true;
                    } else if (r instanceof HeartRateRecord) {
                        for (HeartRateRecord.HeartRateSample s : ((HeartRateRecord) r).getSamples()) {
                            if (inRange.test(s.getTime())) bpm.accept(s.getBeatsPerMinute());
                        }
                    }
                }
            }
            Map<Integer, AggregateResult<?>> out = new HashMap<>();
            // Only steps total and heart rate average, minimum and maximum are computed; any other
            // aggregation type gets no result, where the real manager computes it.
            for (AggregationType<?> type : types) {
                Long value = null;
                if (type.equals(StepsRecord.STEPS_COUNT_TOTAL) && anySteps) value = steps;
                else if (bpm.getCount() > 0 && type.equals(HeartRateRecord.BPM_AVG)) value = Math.round(bpm.getAverage());
                else if (bpm.getCount() > 0 && type.equals(HeartRateRecord.BPM_MIN)) value = bpm.getMin();
                else if (bpm.getCount() > 0 && type.equals(HeartRateRecord.BPM_MAX)) value = bpm.getMax();
                if (value != null) {
                    out.put(type.getAggregationTypeIdentifier(), new AggregateResult<>(value).setDataOrigins(List.of()));
                }
            }
            return out;
        }
    }

    private static Instant start(Record r) {
        return r instanceof IntervalRecord ? ((IntervalRecord) r).getStartTime() : ((InstantRecord) r).getTime();
    }

    /** [start, end) of an instant range, or of a local range read in the zone of this machine at that time. */
    private static Predicate<Instant> within(TimeRangeFilter filter) {
        if (filter instanceof TimeInstantRangeFilter) {
            Instant from = ((TimeInstantRangeFilter) filter).getStartTime(), to = ((TimeInstantRangeFilter) filter).getEndTime();
            return t -> (from == null || !t.isBefore(from)) && (to == null || t.isBefore(to));
        }
        LocalTimeRangeFilter local = (LocalTimeRangeFilter) filter;
        return t -> {
            LocalDateTime at = LocalDateTime.ofInstant(t, java.time.ZoneId.systemDefault());
            return (local.getStartTime() == null || !at.isBefore(local.getStartTime()))
                    && (local.getEndTime() == null || at.isBefore(local.getEndTime()));
        };
    }
}
