/*
 * Base for observed sources: a subclass stores message, and notifyObserver hands this subject to
 * each attached observer, which reads the value through getMessage.
 */
package team.chain.monitor.supervisor.subject;

import java.util.ArrayList;
import java.util.List;

/**
 * 被观察者：保存当前消息，并按attach的顺序通知观察者。
 */
public abstract class Subject {

    protected Object message;

    private List<Observer> observers = new ArrayList<>();

    public void attach(Observer observer) {
        // There is no duplicate check, so attaching the same observer twice notifies it twice.
        observers.add(observer);
    }

    public void notifyObserver() {
        for (Observer observer : observers) {
            observer.update(this);
        }
    }

    public Object getMessage() {
        return message;
    }
}
