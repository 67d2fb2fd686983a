// Stand-in for the maker's application links library: a FishEye repository as a linked entity.
package com.atlassian.applinks.api.application.fecru;

import com.atlassian.applinks.api.EntityType;

public class FishEyeRepositoryEntityType implements EntityType {
}
