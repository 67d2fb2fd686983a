// Stand-in for the maker's application links library: the entity links of local entities.
package com.atlassian.applinks.api;

public interface EntityLinkService {
    Iterable<EntityLink> getEntityLinks(Object entity, Class<? extends EntityType> type);
}
