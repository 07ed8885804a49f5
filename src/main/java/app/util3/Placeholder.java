package app.util3;

/**
 * place holder
 *
 */
public class Placeholder {

}
