/* Stand-in (see c_2): the video's details, which no caller reads. */
package a.a.a;

public class b_2 {
}
