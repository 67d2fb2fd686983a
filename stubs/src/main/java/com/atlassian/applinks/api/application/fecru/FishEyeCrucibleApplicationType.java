// Stand-in for the maker's application links library: FishEye/Crucible as a kind of linked application.
package com.atlassian.applinks.api.application.fecru;

import com.atlassian.applinks.api.ApplicationType;

public class FishEyeCrucibleApplicationType implements ApplicationType {
}
