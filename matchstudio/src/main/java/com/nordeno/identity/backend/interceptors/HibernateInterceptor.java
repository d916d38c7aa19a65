/*
 * Spring bean implementing Hibernate's Interceptor: when Hibernate calls postFlush after a flush,
 * it walks the flushed entities and passes each IngestJobItemEntity through the injected
 * ModelMapper onto the IngestJobItem model, leaving other entity types alone.
 */
package com.nordeno.identity.backend.interceptors;

import com.nordeno.identity.common.model.IngestJobItem;
import com.nordeno.identity.data.entities.IngestJobItemEntity;

import java.util.Iterator;

import org.hibernate.Interceptor;
import org.modelmapper.ModelMapper;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("hibernateInterceptor")
public class HibernateInterceptor implements Interceptor {

    private static final long serialVersionUID = 1L;

    /**
     * Field-injected, so only the container-built bean has a mapper when postFlush runs.
     */
    @Autowired
    private ModelMapper modelMapper;

    @SuppressWarnings("unchecked")
    @Override
    public void postFlush(Iterator entities) {
        while (entities.hasNext()) {
            Object entity = entities.next();
            if (entity instanceof IngestJobItemEntity) {
                modelMapper.map(entity, IngestJobItem.class);
            }
        }
    }
}
