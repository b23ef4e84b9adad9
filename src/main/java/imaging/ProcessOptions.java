/*
 * The options in force for one image processing call.
 */
package imaging;

public class ProcessOptions {
}
