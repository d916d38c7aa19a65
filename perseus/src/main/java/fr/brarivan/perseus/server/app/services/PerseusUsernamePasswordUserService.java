/*
 * Loads accounts for Spring Security's username/password login by running SQL on the account table
 * through JdbcClient and mapping each row to Account with Spring Data JDBC metadata.
 * loadUserByUsername tries up to two queries and turns the account found into a Spring Security
 * User with its role authority and active password. It wraps that User in OCPUser with the account
 * id, and throws UsernameNotFoundException when neither query returns a row.
 */
package fr.brarivan.perseus.server.app.services;

import fr.brarivan.ocp.domain.boundedcontexts.account.Account;
import fr.brarivan.ocp.domain.boundedcontexts.account.PasswordCredentials;
import fr.brarivan.ocp.domain.boundedcontexts.authorization.services.api.IRoleSearchService;
import fr.brarivan.ocp.infrastructure.security.OCPUser;

import java.text.MessageFormat;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import org.springframework.data.jdbc.core.convert.EntityRowMapper;
import org.springframework.data.jdbc.core.convert.JdbcConverter;
import org.springframework.data.relational.core.mapping.RelationalMappingContext;
import org.springframework.data.relational.core.mapping.RelationalPersistentEntity;
import org.springframework.jdbc.core.simple.JdbcClient;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.userdetails.User;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Adapter between {@link Account} and {@link UserDetails}.
 */
@Service
public class PerseusUsernamePasswordUserService implements UserDetailsService {

    /**
     * JdbcClient runs the raw SQL; the mapping context and converter below build the row mapper
     * that turns an account row into Account.
     */
    private final JdbcClient jdbcClient;

    private final RelationalMappingContext relationalMappingContext;

    private final JdbcConverter jdbcConverter;

    private final IRoleSearchService roleSearchService;

    public PerseusUsernamePasswordUserService(
        IRoleSearchService roleSearchService,
        JdbcClient jdbcClient,
        RelationalMappingContext context,
        JdbcConverter converter
    ) {
        this.roleSearchService = Objects.requireNonNull(roleSearchService);
        this.jdbcClient = Objects.requireNonNull(jdbcClient);
        this.relationalMappingContext = Objects.requireNonNull(context);
        this.jdbcConverter = Objects.requireNonNull(converter);
    }

    /**
     * Both lookups run inside one read-only transaction.
     */
    @Transactional(readOnly = true)
    @Override
    public UserDetails loadUserByUsername(String username) throws UsernameNotFoundException {
        // The login username (unique) is matched first; only when no account has it, either column
        // is matched, so the display name typed at sign-up also logs in. If several accounts match
        // then, optional() on several rows throws rather than choosing one.
        return this.executeQuery("SELECT * FROM account WHERE username = :username", Map.of("username", username))
            .or(() -> this.executeQuery(
            "SELECT * FROM account WHERE name = :username OR username = :username",
            Map.of("username", username)))
            .map(account -> this.toUserDetails(account))
            .orElseThrow(() -> new UsernameNotFoundException(MessageFormat.format("User ''{0}'' not found", username)));
    }

    private UserDetails toUserDetails(Account account) {
        // The role is looked up by id; if none is found the user gets no authorities at all. A
        // role named "Server Admin" becomes "ROLE_Server Admin".
        List<SimpleGrantedAuthority> authorities = this.roleSearchService.findById(account.getRole().getId())
            .map(role -> List.of(new SimpleGrantedAuthority("ROLE_" + role.getName())))
            .orElseGet(List::of);

        // Arguments after the password are enabled, account not expired, credentials not expired
        // and not locked; only enabled comes from the account.
        var user = new User(account.getUsername(), this.getPassword(account), account.isEnabled(), true, true, true, authorities);
        // OCPUser keeps the account id next to the User so later code can read it from the
        // principal.
        return new OCPUser(account.getId(), user);
    }

    /**
     * The first active credential wins; with none active the empty string is returned instead of
     * null.
     */
    private String getPassword(Account account) {
        return account.getPasswordCredentials().stream()
            .filter(PasswordCredentials::isActive)
            .findFirst()
            .map(PasswordCredentials::getPassword)
            .orElse("");
    }

    /**
     * A row mapper is built on each call; optional() gives empty when no row matches.
     */
    private Optional<Account> executeQuery(String sqlQuery, Map<String, ?> params) {
        EntityRowMapper<Account> entityRowMapper = getEntityRowMapper(Account.class);
        return this.jdbcClient.sql(sqlQuery).params(params).query(entityRowMapper).optional();
    }

    private <T> EntityRowMapper<T> getEntityRowMapper(Class<T> domainType) {
        return new EntityRowMapper<>(getRequiredPersistentEntity(domainType), this.jdbcConverter);
    }

    /**
     * Unchecked cast; getRequiredPersistentEntity throws when the type is not a mapped entity.
     */
    private <S> RelationalPersistentEntity<S> getRequiredPersistentEntity(Class<S> domainType) {
        return (RelationalPersistentEntity<S>) this.relationalMappingContext.getRequiredPersistentEntity(domainType);
    }
}
