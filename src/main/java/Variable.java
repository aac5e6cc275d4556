/**
 * A named script variable, declared by command '7' and saved by position.
 */
public class Variable {
    String name;
    int value;
}
