/*
 * Subject that forwards each item only to the observers subscribed at that moment and keeps no
 * items, only the terminal notification. A single SubjectSubscriptionManager serves as both the
 * subscribe handler and the shared state. onCompleted or onError terminate it with the final
 * notification, which onTerminated emits to observers that subscribe later, and the has/get
 * methods read that same stored notification.
 */
package rx.subjects;

import java.util.ArrayList;
import java.util.List;

import rx.exceptions.Exceptions;
import rx.functions.Action1;
import rx.internal.operators.NotificationLite;
import rx.subjects.SubjectSubscriptionManager.SubjectObserver;

public final class PublishSubject<T> extends Subject<T, T> {

    final SubjectSubscriptionManager<T> state;
    private final NotificationLite<T> nl = NotificationLite.instance();

    public static <T> PublishSubject<T> create() {
        final SubjectSubscriptionManager<T> state = new SubjectSubscriptionManager<T>();
        // This is the manager's action for terminated subscriptions: it emits the stored latest
        // notification as the observer's first event.
        state.onTerminated = new Action1<SubjectObserver<T>>() {

            @Override
            public void call(SubjectObserver<T> o) {
                o.emitFirst(state.getLatest(), state.nl);
            }

        };
        return new PublishSubject<T>(state, state);
    }

    protected PublishSubject(OnSubscribe<T> onSubscribe, SubjectSubscriptionManager<T> state) {
        super(onSubscribe);
        this.state = state;
    }

    @Override
    public void onCompleted() {
        if (state.active) {
            Object last = nl.completed();
            for (SubjectObserver<T> bo : state.terminate(last)) {
                bo.emitNext(last, state.nl);
            }
        }
    }

    @Override
    public void onError(Throwable e) {
        if (state.active) {
            Object last = nl.error(e);
            // This stays null unless an observer throws. Delivery then continues to the remaining
            // observers, and the collected failures are rethrown together at the end; when there
            // are none, throwIfAny throws nothing.
            List<Throwable> errors = null;
            for (SubjectObserver<T> bo : state.terminate(last)) {
                try {
                    bo.emitNext(last, state.nl);
                } catch (Throwable e2) {
                    if (errors == null) {
                        errors = new ArrayList<Throwable>();
                    }
                    errors.add(e2);
                }
            }
            Exceptions.throwIfAny(errors);
        }
    }

    @Override
    public void onNext(T v) {
        // Nothing is stored, so an observer that subscribes after this call never sees this item.
        for (SubjectObserver<T> bo : state.observers()) {
            bo.onNext(v);
        }
    }

    @Override
    public boolean hasObservers() {
        return state.observers().length > 0;
    }

    @Override
    public boolean hasThrowable() {
        Object o = state.getLatest();
        return nl.isError(o);
    }

    @Override
    public boolean hasCompleted() {
        Object o = state.getLatest();
        // A stored notification that is non-null and not an error is read as completion.
        return o != null && !nl.isError(o);
    }

    @Override
    public Throwable getThrowable() {
        Object o = state.getLatest();
        if (nl.isError(o)) {
            return nl.getError(o);
        }
        return null;
    }

    @Deprecated
    @Override
    public Object[] getValues() {
        return new Object[0];
    }

    @Deprecated
    @Override
    public T[]getValues(T[] a){
        if(a.length>0){a[0]=null;}return a;}

    @Deprecated
    @Override
    public T getValue(){ return null; }

    @Deprecated
    @Override
    public boolean hasValue(){ return false; }

}
