package sample.rpc;

/**
 * The sample application's service, published over TR and called through references.
 */
public interface HelloService {

    /** sync: "Hello, name!" repeated times */
    String sayHello(String name, int times);

    /** called as future */
    int add(int a, int b);

    /** called with a callback: the text in capitals */
    String echo(String text);

    /** called one-way: the provider keeps the notice */
    void notify(String notice);

    /** the last notice the provider got */
    String lastNotice();

    /** the person one year older, with the name in capitals */
    Person greet(Person person);

    /** always throws, with the reason */
    String fail(String reason) throws HelloException;

    /** answers after the given time */
    String slow(long millis);
}
