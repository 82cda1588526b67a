/*
 * Serializable value that greet takes and returns; the no-argument constructor leaves name null
 * and age 0, and only the two-argument constructor sets the fields.
 */
package sample.rpc;

import java.io.Serializable;

/**
 * A value the sample service takes and gives.
 */
public class Person implements Serializable {

    private static final long serialVersionUID = 1L;

    private String            name;

    private int               age;

    public Person() {
    }

    public Person(String name, int age) {
        this.name = name;
        this.age = age;
    }

    public String getName() {
        return name;
    }

    public int getAge() {
        return age;
    }

    @Override
    public String toString() {
        return "Person(" + name + ", " + age + ")";
    }
}
