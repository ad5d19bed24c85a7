/* Stand-in for the platform: reads a group of public parameters. */
package kd.bos.param.service;

import java.util.Map;

public interface IParameterReaderService {
    Map<String, Object> loadPublicParameterFromCache(String group);
}
