/*
 * Client stubs, a server base class and descriptors for a gRPC service named AccountService with
 * two unary calls: create sends a NewAccountRequest and gets Empty back, and balances sends a
 * BalancesRequest and gets a BalancesResponse. The method descriptors and the service descriptor
 * are built once, on first use, and then shared by every stub and by bindService, so client and
 * server agree on full method names and protobuf marshallers. A client picks one of three stub
 * styles over a Channel: callback, blocking or ListenableFuture. On the server, a subclass of
 * AccountServiceImplBase overrides the calls, and bindService routes each request through
 * MethodHandlers by a numeric method id.
 */
package ir.lanvolio.nuclient.internal.grpc;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.protobuf.Descriptors;
import com.google.protobuf.Empty;

import io.grpc.BindableService;
import io.grpc.CallOptions;
import io.grpc.Channel;
import io.grpc.MethodDescriptor;
import io.grpc.ServerServiceDefinition;
import io.grpc.ServiceDescriptor;
import io.grpc.protobuf.ProtoFileDescriptorSupplier;
import io.grpc.protobuf.ProtoMethodDescriptorSupplier;
import io.grpc.protobuf.ProtoServiceDescriptorSupplier;
import io.grpc.protobuf.ProtoUtils;
import io.grpc.stub.AbstractStub;
import io.grpc.stub.ClientCalls;
import io.grpc.stub.ServerCalls;
import io.grpc.stub.StreamObserver;
import io.grpc.stub.annotations.RpcMethod;

public final class AccountServiceGrpc {

    /**
     * Only static members are used, so the class is never instantiated.
     */
    private AccountServiceGrpc() {
    }

    /**
     * Used as the prefix of every full method name, for example "AccountService/create", and as
     * the name of the service descriptor, so client and server must agree on it.
     */
    public static final String SERVICE_NAME = "AccountService";

    // Static method descriptors that strictly reflect the proto.
    private static volatile MethodDescriptor<AccountServiceOuterClass.NewAccountRequest,
            Empty> getCreateMethod;

    /**
     * Returns the descriptor for the unary create call and builds it on the first call; every stub
     * and bindService use this one instance.
     */
    @RpcMethod(
            fullMethodName = SERVICE_NAME + '/' + "create",
            requestType = AccountServiceOuterClass.NewAccountRequest.class,
            responseType = Empty.class,
            methodType = MethodDescriptor.MethodType.UNARY)
    public static MethodDescriptor<AccountServiceOuterClass.NewAccountRequest,
            Empty> getCreateMethod() {
        // The local copy means the volatile field is read only once on the fast path after
        // initialisation.
        MethodDescriptor<AccountServiceOuterClass.NewAccountRequest, Empty> getCreateMethod;
        if ((getCreateMethod = AccountServiceGrpc.getCreateMethod) == null) {
            // A second check under the class lock lets only one of several concurrent first
            // callers build the descriptor; the volatile write then publishes the fully built
            // object to readers that take no lock.
            synchronized (AccountServiceGrpc.class) {
                if ((getCreateMethod = AccountServiceGrpc.getCreateMethod) == null) {
                    // The marshallers use the default instances to serialise and parse the
                    // protobuf messages, and the schema supplier lets tooling resolve the proto
                    // definition of "create".
                    AccountServiceGrpc.getCreateMethod = getCreateMethod =
                            MethodDescriptor.<AccountServiceOuterClass.NewAccountRequest, Empty>newBuilder()
                                    .setType(MethodDescriptor.MethodType.UNARY)
                                    .setFullMethodName(MethodDescriptor.generateFullMethodName(SERVICE_NAME, "create"))
                                    .setSampledToLocalTracing(true)
                                    .setRequestMarshaller(ProtoUtils.marshaller(
                                            AccountServiceOuterClass.NewAccountRequest.
                                                    getDefaultInstance()))
                                    .setResponseMarshaller(ProtoUtils.marshaller(
                                            Empty.getDefaultInstance()))
                                    .setSchemaDescriptor(new AccountServiceMethodDescriptorSupplier(
                                            "create"))
                                    .build();
                }
            }
        }
        return getCreateMethod;
    }

    private static volatile MethodDescriptor<AccountServiceOuterClass.BalancesRequest,
            AccountServiceOuterClass.BalancesResponse> getBalancesMethod;

    /**
     * Returns the descriptor for balances, built lazily with the same double-checked pattern, with
     * full name "AccountService/balances".
     */
    @RpcMethod(
            fullMethodName = SERVICE_NAME + '/' + "balances",
            requestType = AccountServiceOuterClass.BalancesRequest.class,
            responseType = AccountServiceOuterClass.BalancesResponse.class,
            methodType = MethodDescriptor.MethodType.UNARY)
    public static MethodDescriptor<AccountServiceOuterClass.BalancesRequest,
            AccountServiceOuterClass.BalancesResponse> getBalancesMethod() {
        MethodDescriptor<AccountServiceOuterClass.BalancesRequest, AccountServiceOuterClass.BalancesResponse> getBalancesMethod;
        if ((getBalancesMethod = AccountServiceGrpc.getBalancesMethod) == null) {
            synchronized (AccountServiceGrpc.class) {
                if ((getBalancesMethod = AccountServiceGrpc.getBalancesMethod) == null) {
                    AccountServiceGrpc.getBalancesMethod = getBalancesMethod =
                            MethodDescriptor.<AccountServiceOuterClass.BalancesRequest, AccountServiceOuterClass.BalancesResponse>newBuilder()
                                    .setType(MethodDescriptor.MethodType.UNARY)
                                    .setFullMethodName(MethodDescriptor.generateFullMethodName(SERVICE_NAME, "balances"))
                                    .setSampledToLocalTracing(true)
                                    .setRequestMarshaller(ProtoUtils.marshaller(
                                            AccountServiceOuterClass.BalancesRequest.getDefaultInstance()))
                                    .setResponseMarshaller(ProtoUtils.marshaller(
                                            AccountServiceOuterClass.BalancesResponse.getDefaultInstance()))
                                    .setSchemaDescriptor(new AccountServiceMethodDescriptorSupplier(
                                            "balances"))
                                    .build();
                }
            }
        }
        return getBalancesMethod;
    }

    /**
     * Creates a new async stub that supports all call types for the service
     */
    public static AccountServiceStub newStub(Channel channel) {
        return new AccountServiceStub(channel);
    }

    /**
     * Creates a new blocking-style stub that supports unary and streaming output calls on the service
     */
    public static AccountServiceBlockingStub newBlockingStub(
            Channel channel) {
        return new AccountServiceBlockingStub(channel);
    }

    /**
     * Creates a new ListenableFuture-style stub that supports unary calls on the service
     */
    public static AccountServiceFutureStub newFutureStub(
            Channel channel) {
        return new AccountServiceFutureStub(channel);
    }

    /**
     * Each call defaults to replying with status UNIMPLEMENTED; a server subclasses this and
     * overrides only the calls it serves.
     */
    public abstract static class AccountServiceImplBase implements BindableService {

        public void create(AccountServiceOuterClass.NewAccountRequest request,
                           StreamObserver<Empty> responseObserver) {
            ServerCalls.asyncUnimplementedUnaryCall(getCreateMethod(), responseObserver);
        }

        public void balances(AccountServiceOuterClass.BalancesRequest request,
                             StreamObserver<AccountServiceOuterClass.BalancesResponse> responseObserver) {
            ServerCalls.asyncUnimplementedUnaryCall(getBalancesMethod(), responseObserver);
        }

        /**
         * The method is final so subclasses cannot change the routing. Each registered descriptor
         * is paired with a MethodHandlers that holds the matching method id, and the pairing must
         * stay consistent with the switch in MethodHandlers.invoke.
         */
        @Override
        public final ServerServiceDefinition bindService() {
            return ServerServiceDefinition.builder(getServiceDescriptor())
                    .addMethod(
                            getCreateMethod(),
                            ServerCalls.asyncUnaryCall(
                                    new MethodHandlers<
                                            AccountServiceOuterClass.NewAccountRequest,
                                            Empty>(
                                            this, METHODID_CREATE)))
                    .addMethod(
                            getBalancesMethod(),
                            ServerCalls.asyncUnaryCall(
                                    new MethodHandlers<
                                            AccountServiceOuterClass.BalancesRequest,
                                            AccountServiceOuterClass.BalancesResponse>(
                                            this, METHODID_BALANCES)))
                    .build();
        }
    }

    /**
     * Stubs are immutable: AbstractStub's with-style methods call build to return a copy with new
     * CallOptions, such as a deadline, on the same channel.
     */
    public static final class AccountServiceStub extends AbstractStub<AccountServiceStub> {
        private AccountServiceStub(Channel channel) {
            super(channel);
        }

        private AccountServiceStub(Channel channel,
                                   CallOptions callOptions) {
            super(channel, callOptions);
        }

        @Override
        protected AccountServiceStub build(Channel channel,
                                           CallOptions callOptions) {
            return new AccountServiceStub(channel, callOptions);
        }

        public void create(AccountServiceOuterClass.NewAccountRequest request,
                           StreamObserver<Empty> responseObserver) {
            // Each invocation opens a new ClientCall with the stub's current options; the reply
            // arrives on the observer through onNext and onCompleted, or a failure arrives through
            // onError.
            ClientCalls.asyncUnaryCall(
                    getChannel().newCall(getCreateMethod(), getCallOptions()), request, responseObserver);
        }

        public void balances(AccountServiceOuterClass.BalancesRequest request,
                             StreamObserver<AccountServiceOuterClass.BalancesResponse> responseObserver) {
            ClientCalls.asyncUnaryCall(
                    getChannel().newCall(getBalancesMethod(), getCallOptions()), request, responseObserver);
        }
    }

    public static final class AccountServiceBlockingStub extends AbstractStub<AccountServiceBlockingStub> {
        private AccountServiceBlockingStub(Channel channel) {
            super(channel);
        }

        private AccountServiceBlockingStub(Channel channel,
                                           CallOptions callOptions) {
            super(channel, callOptions);
        }

        @Override
        protected AccountServiceBlockingStub build(Channel channel,
                                                   CallOptions callOptions) {
            return new AccountServiceBlockingStub(channel, callOptions);
        }

        public Empty create(AccountServiceOuterClass.NewAccountRequest request) {
            // Blocks the calling thread until the reply arrives; a non-OK status is thrown as a
            // StatusRuntimeException.
            return ClientCalls.blockingUnaryCall(
                    getChannel(), getCreateMethod(), getCallOptions(), request);
        }

        public AccountServiceOuterClass.BalancesResponse balances(AccountServiceOuterClass.BalancesRequest request) {
            return ClientCalls.blockingUnaryCall(
                    getChannel(), getBalancesMethod(), getCallOptions(), request);
        }
    }

    public static final class AccountServiceFutureStub extends AbstractStub<AccountServiceFutureStub> {
        private AccountServiceFutureStub(Channel channel) {
            super(channel);
        }

        private AccountServiceFutureStub(Channel channel,
                                         CallOptions callOptions) {
            super(channel, callOptions);
        }

        @Override
        protected AccountServiceFutureStub build(Channel channel,
                                                 CallOptions callOptions) {
            return new AccountServiceFutureStub(channel, callOptions);
        }

        public ListenableFuture<Empty> create(
                AccountServiceOuterClass.NewAccountRequest request) {
            // The returned future completes with the response, or fails with the call's status
            // exception.
            return ClientCalls.futureUnaryCall(
                    getChannel().newCall(getCreateMethod(), getCallOptions()), request);
        }

        public ListenableFuture<AccountServiceOuterClass.BalancesResponse> balances(
                AccountServiceOuterClass.BalancesRequest request) {
            return ClientCalls.futureUnaryCall(
                    getChannel().newCall(getBalancesMethod(), getCallOptions()), request);
        }
    }

    /**
     * The ids only select a branch in MethodHandlers.invoke, so they must be distinct and each
     * must have a case there.
     */
    private static final int METHODID_CREATE = 0;
    private static final int METHODID_BALANCES = 1;

    /**
     * One handler class serves every method of the service; it implements all four ServerCalls
     * handler shapes, but only the unary path dispatches to a real call.
     */
    private static final class MethodHandlers<Req, Resp> implements
            ServerCalls.UnaryMethod<Req, Resp>,
            ServerCalls.ServerStreamingMethod<Req, Resp>,
            ServerCalls.ClientStreamingMethod<Req, Resp>,
            ServerCalls.BidiStreamingMethod<Req, Resp> {
        private final AccountServiceImplBase serviceImpl;
        private final int methodId;

        MethodHandlers(AccountServiceImplBase serviceImpl, int methodId) {
            this.serviceImpl = serviceImpl;
            this.methodId = methodId;
        }

        @Override
        @SuppressWarnings("unchecked")
        public void invoke(Req request, StreamObserver<Resp> responseObserver) {
            // These unchecked casts hold because bindService pairs METHODID_CREATE only with the
            // create descriptor, whose request type is NewAccountRequest; a mismatch there would
            // surface as a ClassCastException.
            switch (methodId) {
                case METHODID_CREATE:
                    serviceImpl.create((AccountServiceOuterClass.NewAccountRequest) request,
                            (StreamObserver<Empty>) responseObserver);
                    break;
                case METHODID_BALANCES:
                    serviceImpl.balances((AccountServiceOuterClass.BalancesRequest) request,
                            (StreamObserver<AccountServiceOuterClass.BalancesResponse>) responseObserver);
                    break;
                default:
                    throw new AssertionError();
            }
        }

        @Override
        @SuppressWarnings("unchecked")
        public StreamObserver<Req> invoke(
                StreamObserver<Resp> responseObserver) {
            // The service declares no streaming calls, so every id falls to the default.
            // bindService registers handlers only through asyncUnaryCall, which uses the other
            // overload.
            switch (methodId) {
                default:
                    throw new AssertionError();
            }
        }
    }

    /**
     * The file and service suppliers give the proto file descriptor and the AccountService service
     * descriptor to code that reads schema descriptors.
     */
    private static abstract class AccountServiceBaseDescriptorSupplier
            implements ProtoFileDescriptorSupplier,
            ProtoServiceDescriptorSupplier {
        AccountServiceBaseDescriptorSupplier() {
        }

        @Override
        public Descriptors.FileDescriptor getFileDescriptor() {
            return AccountServiceOuterClass.getDescriptor();
        }

        @Override
        public Descriptors.ServiceDescriptor getServiceDescriptor() {
            // The protobuf lookup returns null if the compiled file defines no service with this
            // exact name.
            return getFileDescriptor().findServiceByName("AccountService");
        }
    }

    private static final class AccountServiceFileDescriptorSupplier
            extends AccountServiceBaseDescriptorSupplier {
        AccountServiceFileDescriptorSupplier() {
        }
    }

    private static final class AccountServiceMethodDescriptorSupplier
            extends AccountServiceBaseDescriptorSupplier
            implements ProtoMethodDescriptorSupplier {
        private final String methodName;

        AccountServiceMethodDescriptorSupplier(String methodName) {
            this.methodName = methodName;
        }

        @Override
        public Descriptors.MethodDescriptor getMethodDescriptor() {
            // The lookup uses the short name, such as "balances", not the full name with the
            // service prefix.
            return getServiceDescriptor().findMethodByName(methodName);
        }
    }

    private static volatile ServiceDescriptor serviceDescriptor;

    /**
     * Builds the service descriptor lazily with double-checked locking, as the method getters do,
     * and attaches the file supplier and both method descriptors.
     */
    public static ServiceDescriptor getServiceDescriptor() {
        ServiceDescriptor result = serviceDescriptor;
        if (result == null) {
            synchronized (AccountServiceGrpc.class) {
                result = serviceDescriptor;
                if (result == null) {
                    // The method getters are called while this thread already holds the class
                    // monitor; Java monitors are reentrant, so their nested synchronized blocks do
                    // not deadlock.
                    serviceDescriptor = result = ServiceDescriptor.newBuilder(SERVICE_NAME)
                            .setSchemaDescriptor(new AccountServiceFileDescriptorSupplier())
                            .addMethod(getCreateMethod())
                            .addMethod(getBalancesMethod())
                            .build();
                }
            }
        }
        return result;
    }
}
