/*
 * The program starts by constructing Main and does nothing else.
 */
package ixvivex;

public class IxviVex {
    public static void main(String[] args) {
        new Main();
    }
}
