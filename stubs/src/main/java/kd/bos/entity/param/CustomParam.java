/* Stand-in for the platform: a request for the custom parameters. */
package kd.bos.entity.param;

public class CustomParam {
}
